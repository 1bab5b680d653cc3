package ag.leonardo.commons.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * A source of configuration properties.
 * <p>
 * Each permitted type describes one kind of property input: an existing {@link java.nio.file.Path},
 * a classpath {@link #classpath(String) resource}, or a {@link #file(String) file name} resolved
 * as classpath resource first, then as filesystem path.
 */
public sealed interface ConfigSource
        permits ConfigSource.PathSource, ConfigSource.ClasspathSource, ConfigSource.FileNameSource {

    /**
     * Wraps an existing filesystem path.
     */
    static ConfigSource path(final Path path) {
        return new PathSource(path);
    }

    /**
     * Wraps a classpath resource, e.g. {@code ConfigSource.classpath("leonardo.properties")}.
     */
    static ConfigSource classpath(final String resource) {
        return new ClasspathSource(resource);
    }

    /**
     * Wraps a file name whose resolution is deferred until it is loaded:
     * classpath resource first, then filesystem path.
     */
    static ConfigSource file(final String fileName) {
        return new FileNameSource(fileName);
    }

    /**
     * Stable identity of this source, independent of the file system state. Used as cache key.
     *
     * @return the cache key of this source.
     */
    String cacheKey();

    /**
     * Checks whether this source currently exists.
     *
     * @return {@code true} when the source exists.
     */
    boolean exists();

    /**
     * Loads the properties found in this source.
     *
     * @return the loaded properties.
     * @throws IOException when the source cannot be read.
     */
    Properties load() throws IOException;

    /**
     * Configuration coming from an existing {@link Path}.
     */
    record PathSource(Path path) implements ConfigSource {

        @Override
        public String cacheKey() {
            // Two different Path spellings for the same file give different keys, so the file is
            // loaded and cached twice.
            return path.toString();
        }

        @Override
        public boolean exists() {
            return Files.exists(path);
        }

        @Override
        public Properties load() throws IOException {
            // try-with-resources closes the stream even when parsing fails.
            try (final InputStream inputStream = new FileInputStream(path.toFile())) {
                return ConfigLoader.loadPropertiesFromStream(inputStream, path.toString());
            }
        }
    }

    /**
     * Configuration coming from a classpath resource, e.g. {@code leonardo.properties}.
     */
    record ClasspathSource(String resource) implements ConfigSource {

        @Override
        public String cacheKey() {
            return "classpath:" + resource;
        }

        @Override
        public boolean exists() {
            return ConfigLoader.class.getClassLoader().getResource(resource) != null;
        }

        @Override
        public Properties load() throws IOException {
            try (final InputStream inputStream = ConfigLoader.class.getClassLoader()
                    .getResourceAsStream(resource)) {
                return ConfigLoader.loadPropertiesFromStream(inputStream, resource);
            }
        }
    }

    /**
     * Configuration coming from a file name resolved lazily: classpath resource first, then
     * filesystem path.
     */
    record FileNameSource(String fileName) implements ConfigSource {

        @Override
        public String cacheKey() {
            // The "file:" prefix keeps it apart from the "classpath:" key of a ClasspathSource and
            // from the bare key of a PathSource for the same name, which load from elsewhere.
            return "file:" + fileName;
        }

        @Override
        public boolean exists() {
            // Checks in the same order as load(): classpath first, then the filesystem.
            return new ClasspathSource(fileName).exists() || new PathSource(Path.of(fileName)).exists();
        }

        @Override
        public Properties load() throws IOException {
            try {
                // A missing resource makes loadPropertiesFromStream throw
                // IllegalArgumentException. That exception, or an IOException while reading, moves
                // on to the filesystem path. An IOException from that path then propagates to the
                // caller.
                return new ClasspathSource(fileName).load();
            } catch (IllegalArgumentException | IOException e) {
                return new PathSource(Path.of(fileName)).load();
            }
        }
    }

}
