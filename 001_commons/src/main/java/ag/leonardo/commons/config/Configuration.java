package ag.leonardo.commons.config;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A type safe property bundle over one or more {@link Properties} sources.
 * <p>
 * Values are looked up through {@link #resolve(String)}, which searches system properties and
 * environment variables first, then the sources in their order. The sources are shared, not
 * copied: a change made to a source, by {@link ConfigLoader#reload()} or by {@link #set}, shows
 * through every Configuration holding it.
 */
public class Configuration {

    /**
     * One source of properties and the name it is logged under.
     *
     * @param properties the properties of the source
     * @param sourceName the name of the source, e.g. its file name
     */
    public record PropertiesWithSource(Properties properties, String sourceName) {}

    private static final Logger LOGGER = LogManager.getLogger(Configuration.class);

    /**
     * The sources, searched in this order.
     */
    private final List<PropertiesWithSource> sources;

    /**
     * The single file the properties were loaded from, where {@link #save()} writes; {@code null}
     * when there is none.
     */
    private final Path path;

    /**
     * Creates a configuration over the given properties, bound to no file.
     *
     * @param properties the properties
     */
    public Configuration(final Properties properties) {
        this(properties, null);
    }

    /**
     * Creates a configuration over the properties loaded from the given file.
     *
     * @param properties the properties
     * @param path the file the properties were loaded from, where {@link #save()} writes
     */
    public Configuration(final Properties properties, final Path path) {
        // Without a file the source is logged under the name "file". The given Properties object
        // is shared, so set() and remove() change it for the caller too.
        this(List.of(new PropertiesWithSource(properties, path == null ? "file" : path.toString())), path);
    }

    /**
     * The list is kept as given. The callers above pass List.of, List.copyOf or toList results, so
     * the order of sources cannot change afterwards.
     */
    private Configuration(final List<PropertiesWithSource> sources, final Path path) {
        this.sources = sources;
        this.path = path;
    }

    /**
     * Creates a configuration searching the given sources in their order.
     *
     * @param sources the sources
     * @return a configuration bound to no file
     */
    public static Configuration fromPropertiesWithSources(final List<PropertiesWithSource> sources) {
        // Only the list is copied, not the Properties in it. Later edits to the caller's list are
        // not seen, but edits to a source are.
        return new Configuration(List.copyOf(sources), null);
    }

    /**
     * Starts the resolution of a property, preferring system properties and environment variables
     * over the sources.
     *
     * @param key the property key
     * @return a resolution object for the key
     */
    public PropertyResolution resolve(final String key) {
        return new PropertyResolution(key, sources, PropertyResolution.ResolutionStrategy.PREFER_SYSTEM);
    }

    /**
     * Checks if no source holds any property.
     *
     * @return true if every source is empty
     */
    public boolean isEmpty() {
        // A configuration with no sources at all also counts as empty.
        return sources.stream().allMatch(source -> source.properties().isEmpty());
    }

    /**
     * Combines this configuration behind another one.
     *
     * @param other the configuration searched first
     * @return a configuration searching {@code other}'s sources, then this one's, over the same
     *         {@link Properties} objects
     */
    public Configuration appendTo(final Configuration other) {
        // The result has no file, so save() on it throws, and set() and remove() on it act on
        // other's first source.
        return new Configuration(Stream.concat(other.sources.stream(), sources.stream()).toList(), null);
    }

    /**
     * Stores a value in the first source.
     *
     * @param key the property key
     * @param value the new value
     * @return true only when the stored value changed
     */
    public boolean set(final String key, final String value) {
        // setProperty returns the previous value, or null for a new key. Storing the same value
        // again returns false, and a new key returns true. With no sources, getFirst throws
        // NoSuchElementException.
        return !Objects.equals(sources.getFirst().properties().setProperty(key, value), value);
    }

    /**
     * Removes a key from the first source.
     *
     * @param key the property key
     */
    public void remove(final String key) {
        // Only the first source changes, so the key may still resolve from a later source or from
        // a system property.
        sources.getFirst().properties().remove(key);
    }

    /**
     * Stores the properties to the file they were loaded from, creating the file when it is
     * missing.
     *
     * @throws IOException if the file cannot be written
     * @throws IllegalStateException if the configuration was not loaded from a single file
     */
    public void save() throws IOException {
        if (path == null) {
            throw new IllegalStateException("Configuration was not loaded from a single file");
        }
        // A bare file name has no parent, and createDirectories does nothing when the folders
        // already exist.
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        // An existing file is truncated. Only the first source is written, and Properties.store
        // adds a timestamp comment line even with a null comment.
        try (final OutputStream out = Files.newOutputStream(path)) {
            sources.getFirst().properties().store(out, null);
        }
        LOGGER.debug(() -> "Configuration saved to " + path);
    }
}
