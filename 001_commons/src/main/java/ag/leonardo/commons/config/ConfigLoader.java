package ag.leonardo.commons.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class for loading, caching, and accessing configuration properties.
 * <p>
 * ConfigLoader provides access to configuration data from various sources
 * (external Files, Strings, and Paths) through a caching mechanism that ensures
 * properties are loaded only once per unique source set.
 * <p>
 * The loader gives access to a {@link Configuration} instance.
 */
public class ConfigLoader {

    private enum SourceOutcome {
        RELOADED,
        ABSENT,
        FAILED
    }

    /**
     * Summarizes the outcome of a {@link #reload()} call.
     *
     * @param reloaded the number of previously loaded {@link ConfigSource sources} whose values
     *                 were refreshed
     * @param failed   the number of sources that could not be reloaded (unreadable, or vanished
     *                 while still holding values) and whose last known values were kept untouched
     */
    public record ReloadResult(int reloaded, int failed) {

        /**
         * The number of sources, whether reloaded or failed.
         *
         * @return {@code reloaded + failed}
         */
        public int total() {
            return reloaded + failed;
        }

        /**
         * A human-readable summary, e.g. {@code 3 of 5 source(s) reloaded}.
         */
        @Override
        public String toString() {
            // With reloaded 3 and failed 2, this prints "3 of 5 source(s) reloaded". Absent
            // sources are not in the total.
            return reloaded + " of " + total() + " source(s) reloaded";
        }
    }

    private record LoadedSource(ConfigSource source, Properties properties) {}

    /**
     * Setup logging.
     */
    private static final Logger LOGGER = LogManager.getLogger(ConfigLoader.class);

    /**
     * Optional prefix of the keys in the leonardo properties file.
     */
    private static final String LEONARDO_PREFIX = "leonardo.";

    /**
     * Cache to store property bundle instances for reuse.
     */
    private static final Map<String, Configuration> instances = new ConcurrentHashMap<>();

    /**
     * Reloadable memory of every {@link ConfigSource source} loaded so far, keyed by the assigned
     * source cache key: the per-source building blocks of {@code instances}.
     */
    private static final Map<String, LoadedSource> loadedSources = new ConcurrentHashMap<>();

    /**
     * The underlying property bundle containing all loaded properties.
     */
    private final Configuration configuration;

    /**
     * Private constructor; instances are created through the static factory methods.
     * @param configuration The Property Bundle to associate to the loader
     */
    private ConfigLoader(final Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Constructs a Configuration instance by concatenating the properties from the provided
     * sources, using a cache to avoid reloading previously loaded properties.
     *
     * @param sources the list of configuration sources from which properties should be loaded
     *            and concatenated
     * @return a Configuration instance that contains the concatenated properties from the
     *         provided sources
     */
    public static Configuration from(final ConfigSource... sources) {
        // An empty call is not cached: each call returns a fresh empty Configuration.
        if (sources.length == 0) {
            return empty();
        }
        // The key keeps the argument order because earlier sources win during file lookup. Two
        // sources passed as a and b give the key "a;b".
        final String cacheKey = Arrays.stream(sources)
                .map(ConfigSource::cacheKey)
                .collect(Collectors.joining(";"));
        // computeIfAbsent caches the composed Configuration per ordered list of source keys.
        // Therefore "a;b" and "b;a" are separate entries that share the same per-source Properties
        // objects through loadedSources.
        return instances.computeIfAbsent(cacheKey, k -> {
            final List<Configuration.PropertiesWithSource> propertiesList = new ArrayList<>();
            for (final ConfigSource source : sources) {
                final String sourceCacheKey = source.cacheKey();
                // Each source is loaded at most once across all compositions. The nested
                // computeIfAbsent targets a different map than the enclosing call on instances, so
                // the two do not conflict.
                final LoadedSource loaded = loadedSources.computeIfAbsent(sourceCacheKey,
                        key -> new LoadedSource(source, safelyLoadSource(source, key)));
                propertiesList.add(new Configuration.PropertiesWithSource(loaded.properties(), sourceCacheKey));
            }
            // A single path source keeps its Path in the Configuration. Every other combination
            // goes through the multi-source factory.
            if (sources.length == 1 && sources[0] instanceof ConfigSource.PathSource(final Path path)) {
                return new Configuration(propertiesList.getFirst().properties(), path);
            }
            return Configuration.fromPropertiesWithSources(propertiesList);
        });
    }

    /**
     * Loads a {@link ConfigSource} defensively: every {@link Exception} is caught, logged at warn
     * level, and reported as empty {@link Properties}, so a failing source never aborts the
     * loading of the other sources.
     *
     * @return the loaded {@link Properties}, or empty {@link Properties} when the source could not be loaded
     */
    private static Properties safelyLoadSource(final ConfigSource source, final String sourceCacheKey) {
        try {
            return source.load();
        } catch (final Exception e) {
            LOGGER.warn(() -> "Failed to load from '" + sourceCacheKey + "': " + e.getMessage());
            return new Properties();
        }
    }

    /**
     * Refreshes every previously loaded source.
     * <p>
     * Each source is re-read independently: a source that cannot be reloaded keeps its last
     * known values untouched and never prevents the remaining sources from being refreshed. A
     * source that vanished keeps its last known values. Property bundles already
     * resolved from the cache keep sharing the {@link java.util.Properties} instances updated
     * here, so the new values become visible without rebuilding any cached {@link Configuration}
     * composition.
     *
     * @return a {@link ReloadResult} summarizing how many sources were reloaded and how many
     *         failed
     */
    public static ReloadResult reload() {
        // Every source is refilled independently, and an exception in one becomes a FAILED outcome
        // instead of aborting the stream. ABSENT outcomes count in neither field of the result.
        final List<SourceOutcome> outcomes = loadedSources.entrySet().stream()
                .map(entry -> refill(entry.getKey(), entry.getValue()))
                .toList();
        final ReloadResult result = new ReloadResult(
                count(outcomes, SourceOutcome.RELOADED),
                count(outcomes, SourceOutcome.FAILED));
        LOGGER.info(() -> "Configuration reloaded: " + result);
        return result;
    }

    private static int count(final List<SourceOutcome> outcomes, final SourceOutcome outcome) {
        return (int) outcomes.stream().filter(outcome::equals).count();
    }

    /**
     * Empties the source registry and the composition cache so that no source value is retained.
     * <p>
     * Package-private test seam.
     */
    static void clearCaches() {
        // Clears both maps so the next from() rereads every source. Existing Configurations keep
        // the Properties they already hold.
        instances.clear();
        loadedSources.clear();
    }

    /**
     * Refills one loaded source strictly in place. A source that cannot be reloaded
     * keeps its last known values untouched and is reported as {@link SourceOutcome#FAILED}.
     * A source that vanished keeps its values as well and is classified by
     * {@link #classifyMissingSource(String, Properties)}.
     *
     * @return the outcome of the refill attempt
     */
    private static SourceOutcome refill(final String sourceCacheKey, final LoadedSource loaded) {
        try {
            // A vanished source is never emptied: its last values are kept.
            if (!loaded.source().exists()) {
                return classifyMissingSource(sourceCacheKey, loaded.properties());
            }
            // load() runs before any mutation, so a read failure leaves the old values fully
            // intact.
            final Properties fresh = loaded.source().load();
            final Properties target = loaded.properties();
            // Mutates the shared Properties instance instead of replacing it, so cached
            // Configurations see the new values. putAll comes before retainAll, so each key that
            // stays present is always readable during the refill; keys dropped from the source are
            // removed afterwards.
            target.putAll(fresh);
            target.keySet().retainAll(fresh.keySet());
            return SourceOutcome.RELOADED;
        } catch (final Exception e) {
            LOGGER.warn(() -> "Failed to reload '" + sourceCacheKey + "': " + e.getMessage());
            return SourceOutcome.FAILED;
        }
    }

    /**
     * Classifies a source that vanished during {@link #reload()}: a source that holds no
     * value counts as absent, while one that does keeps its values and therefore counts as
     * {@link SourceOutcome#FAILED}.
     *
     * @return {@link SourceOutcome#ABSENT} when the source holds no value,
     *         {@link SourceOutcome#FAILED} otherwise
     */
    private static SourceOutcome classifyMissingSource(final String sourceCacheKey, final Properties lastValues) {
        // An empty source that is still missing was most likely never found at first load, so it
        // is only logged at debug level and not counted as a failure.
        if (lastValues.isEmpty()) {
            LOGGER.debug(() -> "Source '" + sourceCacheKey + "' is absent, keeping its values");
            return SourceOutcome.ABSENT;
        }
        LOGGER.warn(() -> "Source '" + sourceCacheKey + "' disappeared, keeping its last values");
        return SourceOutcome.FAILED;
    }

    /**
     * Loads properties from one or more {@link Path} and creates a type safe property bundle.
     *
     * @param paths the paths to load
     * @return a property bundle instance configured from all the provided paths
     */
    public static Configuration from(final Path... paths) {
        return from(Arrays.stream(paths).map(ConfigSource::path).toArray(ConfigSource[]::new));
    }

    /**
     * Loads Properties from one or more file names and creates a type safe property bundle
     *
     * @param fileNames the names of the configuration files to load
     * @return a property bundle instance configured from all the provided file names
     */
    public static Configuration from(final String... fileNames) {
        return from(Arrays.stream(fileNames).map(ConfigSource::file).toArray(ConfigSource[]::new));
    }

    /**
     * Produces an empty Configuration instance.
     * <p>
     * This is returned when no source is given.
     * </p>
     *
     * @return an empty Configuration instance
     */
    public static Configuration empty() {
        return new Configuration(new Properties());
    }

    /**
     * Creates a configured instance from one or more external files.
     *
     * @param propertiesFileNames the names of the configuration files to load
     * @return a configured ConfigLoader instance
     */
    public static ConfigLoader createConfigInstance(final String... propertiesFileNames) {
        final var config = from(propertiesFileNames);
        return new ConfigLoader(config);
    }

    /**
     * Creates a configured instance from one or more external Paths.
     *
     * @param propertiesFilePaths The paths of the configuration files to load
     * @return A configured ConfigLoader instance.
     */
    public static ConfigLoader createConfigInstance(final Path... propertiesFilePaths) {
        final var config = from(propertiesFilePaths);
        return new ConfigLoader(config);
    }

    /**
     * Fetches a property value from the underlying configuration using the given key.
     *
     * @param key The name of the property to find (e.g., "vertigo.config.date.font"). In
     *        the leonardo properties file this may also be written as
     *        <code>leonardo.vertigo.config.date.font</code>.
     * @return An Optional containing the property value as a String, or an empty Optional if the
     *         property is not found
     */
    public Optional<String> findProperty(final String key) {
        return configuration.resolve(key).asString();
    }

    /**
     * Fetches the value of the property defined by the key, using this loader's configuration.
     * The key is used as the default example system or environment variable.
     *
     * @param key the property key, also used as the default system or environment variable name
     * @return a resolution object for the key, ready to get the value: {@code asString()},
     *         {@code asBoolean()}, {@code asInt()}, {@code asDouble()} or {@code asLong()}
     */
    public PropertyResolution resolve(final String key) {
        return configuration.resolve(key);
    }

    /**
     * Checks if this configuration loader contains no properties
     *
     * @return true if this instance contains no properties, false otherwise
     */
    public boolean isEmpty() {
        return configuration.isEmpty();
    }

    /**
     * Returns the property bundle associated with this instance.
     *
     * @return the property bundle containing all loaded properties
     */
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Fetches the configuration for the 'configure' module instance.
     *
     * @return A configured ConfigLoader instance for configure.properties.
     */
    public static ConfigLoader fetchConfigureConfigInstance() {
        return createConfigInstance("configure.properties");
    }

    /**
     * Fetches the configuration for the 'leonardo' module instance.
     *
     * @return A configured ConfigLoader instance for leonardo.properties.
     */
    public static ConfigLoader fetchLeonardoConfigInstance() {
        return createConfigInstance("leonardo.properties");
    }

    /**
     * Fetches the configuration for the 'ws' module instance.
     *
     * @return A configured ConfigLoader instance for ws.properties.
     */
    public static ConfigLoader fetchSuvaWebservicesConfigInstance() {
        return createConfigInstance("ws.properties");
    }

    /**
     * Fetches the configuration for the 'vertigo' module instance.
     *
     * @return A configured ConfigLoader instance for vertigo.properties.
     */
    public static ConfigLoader fetchVertigoConfigInstance() {
        return createConfigInstance("vertigo.properties");
    }

    /**
     * Loads properties from an InputStream safely.
     *
     * @param inputStream The input stream containing the properties.
     * @param sourceName The name of the source, used for logging and prefix handling.
     * @return the loaded properties
     * @throws IOException If an I/O error occurs while loading the properties.
     */
    static Properties loadPropertiesFromStream(final InputStream inputStream,
            final String sourceName) throws IOException {
        // A classpath resource that does not exist gives a null stream. This exception lets
        // FileNameSource fall back to the filesystem path.
        if (inputStream == null) {
            throw new IllegalArgumentException("Input stream cannot be null for source: " + sourceName);
        }
        if (sourceName == null || sourceName.isBlank()) {
            throw new IllegalArgumentException("Source name cannot be null or blank");
        }
        final Properties properties = new Properties();
        properties.load(inputStream);
        LOGGER.info(() -> "Property file '" + sourceName + "' loaded successfully.");
        // Prefix aliasing depends only on the exact source name "leonardo.properties". A Path or
        // classpath name with any other form, such as a directory part, is left as is.
        final Properties processedProperties = processLeonardoPrefix(properties, sourceName);
        logLoadedProperties(processedProperties);
        return processedProperties;
    }

    /**
     * Adds the counterpart spelling (with or without the "leonardo." prefix) of every entry of a
     * leonardo properties file, because {@value #LEONARDO_PREFIX} acts as an alias for the
     * bare key. The original, explicitly written entries always take precedence.
     */
    private static Properties processLeonardoPrefix(final Properties rawProperties, final String fileName) {
        if (!isLeonardoPropertiesFile(fileName)) {
            return rawProperties;
        }
        final Properties processed = new Properties();
        // Alias spellings are written first and the explicit entries copied over them afterwards,
        // so the explicit entries win. If the file holds "leonardo.a=1" and "a=2", "a" stays 2 and
        // "leonardo.a" stays 1.
        rawProperties.forEach((key, value) -> processed.setProperty(otherSpellingOf((String) key), (String) value));
        processed.putAll(rawProperties);
        return processed;
    }

    private static boolean isLeonardoPropertiesFile(final String propertiesFileName) {
        return "leonardo.properties".equals(propertiesFileName);
    }

    /**
     * Maps a leonardo property key to its counterpart spelling: the bare key for a prefixed key
     * and vice versa.
     */
    private static String otherSpellingOf(final String key) {
        // Only one level is stripped or added: "leonardo.leonardo.x" maps to "leonardo.x".
        return key.startsWith(LEONARDO_PREFIX)
                ? key.substring(LEONARDO_PREFIX.length())
                : LEONARDO_PREFIX + key;
    }

    /**
     * Logs the properties that were loaded.
     */
    private static void logLoadedProperties(final Properties properties) {
        properties.entrySet().forEach(
                entry -> LOGGER.debug("Property loaded: {} = {}", entry::getKey, () -> ConfigCommon.safelyLogItem(entry)));
    }

}
