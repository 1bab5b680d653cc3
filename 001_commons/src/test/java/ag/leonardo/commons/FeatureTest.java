/*
 * Checks that a feature flag read through a ConfigLoader takes its value from the properties file
 * when the key is present, and otherwise from the default passed to the Feature constructor.
 */
package ag.leonardo.commons;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.commons.config.ConfigLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeatureTest {

    @Test
    void activeFromPropertyOrDefault(@TempDir final Path dir) throws IOException {
        final ConfigLoader loader = ConfigLoader.createConfigInstance(
                Files.writeString(dir.resolve("features.properties"), "feature.similarity.enabled=false\n"));

        // The file sets this key to false, which overrides the default of true.
        assertFalse(new Feature(loader, "feature.similarity.enabled", true).isActive());
        // The key is absent, so the result follows the default: true gives active, false gives
        // inactive.
        assertTrue(new Feature(loader, "feature.absent.enabled", true).isActive());
        assertTrue(new Feature(loader, "feature.absent.enabled", false).isInactive());
    }
}
