/*
 * Exercises ConfigLoader against property files written into a temporary directory. The tests
 * cover the lookup order across several files, the bundled leonardo configuration under both key
 * forms, system properties overriding file values, typed and list-constrained values, variable
 * expansion and reload. Each test sets its own system properties and relies on the loader's caches
 * being empty.
 */
package ag.leonardo.commons.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigLoaderTest {

    @TempDir
    Path dir;

    /**
     * Runs both before and after each test, so cached loaders and the system properties set here
     * never leak into another test, whatever order the tests run in.
     */
    @BeforeEach
    @AfterEach
    void clean() {
        ConfigLoader.clearCaches();
        System.clearProperty("report.label");
        System.clearProperty("greeting");
    }

    private Path write(final String name, final String content) throws IOException {
        return Files.writeString(dir.resolve(name), content);
    }

    @Test
    void readsPropertiesFromPathsInTheirOrder() throws IOException {
        final Path first = write("first.properties", "greeting=hello\nport=21\n");
        final Path second = write("second.properties", "greeting=ignored\nhost=example\n");

        // Files are searched in the order given: greeting comes from the first file even though
        // the second also sets it, and host exists only in the second.
        final ConfigLoader loader = ConfigLoader.createConfigInstance(first, second);

        assertEquals(Optional.of("hello"), loader.findProperty("greeting"));
        assertEquals(Optional.of("example"), loader.findProperty("host"));
        // The text 21 is parsed to an int, while an unknown key yields an empty Optional rather
        // than an exception.
        assertEquals(Optional.of(21), loader.resolve("port").asInt());
        assertEquals(Optional.empty(), loader.findProperty("missing"));
    }

    @Test
    void leonardoPropertiesAnswersWithAndWithoutPrefix() {
        final ConfigLoader loader = ConfigLoader.fetchLeonardoConfigInstance();

        // The bundled file answers both the short key and its leonardo.-prefixed form with the
        // same value.
        assertEquals(Optional.of("report"), loader.findProperty("report.label"));
        assertEquals(Optional.of("report"), loader.findProperty("leonardo.report.label"));
        assertEquals(Optional.of("Arial"), loader.findProperty("leonardo.vertigo.config.date.font"));
    }

    @Test
    void systemPropertyWinsUnlessFileOnly() {
        final ConfigLoader loader = ConfigLoader.fetchLeonardoConfigInstance();
        System.setProperty("report.label", "provisional");

        // The system property set just above wins over the file, and fromFileOnly skips it and
        // returns the file's value, report.
        assertEquals(Optional.of("provisional"), loader.resolve("report.label").asString());
        assertEquals(Optional.of("report"), loader.resolve("report.label").fromFileOnly().asString());
    }

    @Test
    void typedValuesAndAllowedLists() throws IOException {
        final ConfigLoader loader = ConfigLoader.createConfigInstance(
                write("typed.properties", "port=twenty\nmode= Fast \n"));

        // The text twenty is not a number, so asInt gives empty rather than failing.
        assertEquals(Optional.empty(), loader.resolve("port").asInt());
        // The stored value is " Fast " with spaces and a capital letter, so an exact match against
        // fast or slow fails.
        assertEquals(Optional.empty(), loader.resolve("mode").asStringIn("fast", "slow"));
        // After ignoreCase and trim the value matches fast; asStringNotIn then gives empty,
        // because that same value is in the excluded list.
        assertEquals(Optional.of("fast"), loader.resolve("mode").ignoreCase().trim().asStringIn("fast", "slow"));
        assertEquals(Optional.empty(), loader.resolve("mode").ignoreCase().trim().asStringNotIn("fast"));
    }

    @Test
    void expandsVariablesFromSystemAndFiles() throws IOException {
        final ConfigLoader loader = ConfigLoader.createConfigInstance(
                write("vars.properties", "base.dir=/opt/app\nlog.file=${base.dir}/logs/${greeting}.log\n"));
        System.setProperty("greeting", "daily");

        // base.dir resolves from the same file, and greeting from a system property set after the
        // loader was created, so expansion happens when the value is read.
        assertEquals(Optional.of("/opt/app/logs/daily.log"), loader.resolve("log.file").expandVariables().asString());
        // Without expandVariables the raw text comes back, placeholders included.
        assertEquals(Optional.of("${base.dir}/logs/${greeting}.log"), loader.resolve("log.file").asString());
    }

    @Test
    void reloadRefreshesChangedFilesAndKeepsVanishedOnes() throws IOException {
        final Path changing = write("changing.properties", "greeting=hello\n");
        final Path vanishing = write("vanishing.properties", "host=example\n");
        final ConfigLoader loader = ConfigLoader.createConfigInstance(changing, vanishing);
        assertEquals(Optional.of("hello"), loader.findProperty("greeting"));

        Files.writeString(changing, "greeting=bonjour\n");
        Files.delete(vanishing);
        // One file now has new contents and the other is gone when the static reload runs over
        // every loaded file.
        final ConfigLoader.ReloadResult result = ConfigLoader.reload();

        // The expected result (1, 1) counts one changed file and one vanished file.
        assertEquals(new ConfigLoader.ReloadResult(1, 1), result);
        // The loader created before the reload sees the new value without being rebuilt, because
        // it holds the same Properties objects that the reload refills.
        assertEquals(Optional.of("bonjour"), loader.findProperty("greeting"));
        // The value from the deleted file is still served, since the last properties read from
        // that file are kept.
        assertEquals(Optional.of("example"), loader.findProperty("host"));
    }
}
