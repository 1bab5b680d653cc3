package ag.leonardo.licensefacade.internal.util;

import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.util.LicenseServiceMessages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Diagnoses, and where safe fixes, Sentinel INI files that conflict with the
 * configured server address.
 *
 * <p>This is best effort: read and write failures are reported as guidance
 * messages, never thrown.</p>
 */
public final class HaspIniManager {

    private static final Logger LOGGER = LogManager.getLogger(HaspIniManager.class);

    private static final String CURRENT_FILE = "hasp_114211.ini";
    private static final String LEGACY_FILE = "hasp.ini";
    private static final String SERVER_ADDR_KEY = "serveraddr";

    private final String productName;

    HaspIniManager(
        final String productName
    ) {

        this.productName = productName;
    }

    /**
     * Inspects the standard ini locations and returns a guidance message for the
     * best-effort step, if it produced one.
     *
     * <p>Runs on Windows only, and only for a plain remote address. Only the literal
     * {@code serveraddr} key is inspected.</p>
     *
     * @param config  current service configuration.
     * @param address the remote server as configured; may be {@code null}.
     * @return the guidance message, or {@code ""}.
     */
    public static String diagnoseAndFix(
        final ServiceConfiguration config,
        final LicenseServerAddress address
    ) {

        return diagnoseAndFix(config, address, SentinelIniLocations.fromEnvironment());
    }

    /**
     * Exposes {@link #diagnoseAndFix(ServiceConfiguration,LicenseServerAddress)} with
     * an injectable path resolver.
     */
    static String diagnoseAndFix(
        final ServiceConfiguration config,
        final LicenseServerAddress address,
        final SentinelIniLocations locations
    ) {

        if (!config.isWindows() || address == null || !address.isPlainRemote()) {
            return "";
        }
        return new HaspIniManager(config.getProductName())
            .diagnose(locations.searchDirs(), locations.preferredFile(CURRENT_FILE), address.normalized());
    }

    /**
     * Runs the diagnostic scan and, if no conflict was found, the best-effort write.
     *
     * @param searchDirs     directories searched for ini files.
     * @param targetFile     the modern ini file, also the best-effort write target.
     * @param expectedServer normalized server address to verify or apply.
     * @return a guidance message for the best-effort step.
     */
    String diagnose(
        final List<Path> searchDirs,
        final Path targetFile,
        final String expectedServer
    ) {

        final var conflicts = scanForConflicts(searchDirs, expectedServer);
        return conflicts.isEmpty()
            ? tryWrite(targetFile, expectedServer)
            : formatConflicts(conflicts, expectedServer);
    }

    /* Scans the given directories for ini files whose serveraddr differs from the expected server. */
    static List<Conflict> scanForConflicts(
        final List<Path> dirs,
        final String expectedServer
    ) {

        LOGGER.debug(() -> "Scanning HASP ini search paths: " + dirs);
        return dirs.stream()
            .flatMap(dir -> Stream.of(CURRENT_FILE, LEGACY_FILE).map(dir::resolve))
            .map(file -> inspect(file, expectedServer))
            .flatMap(Optional::stream)
            .toList();
    }

    /** Inspects one ini file, {@link Optional#empty()} when it does not conflict. */
    private static Optional<Conflict> inspect(
        final Path file,
        final String expectedServer
    ) {

        if (!Files.isRegularFile(file)) {
            LOGGER.debug(() -> "Checked " + file + ": missing");
            return Optional.empty();
        }
        final var actual = readServerAddr(file);
        if (actual.isEmpty()) {
            LOGGER.debug(() -> "Checked " + file + ": no serveraddr entry");
            return Optional.empty();
        }
        final var value = actual.get();
        final boolean matches = value.equalsIgnoreCase(expectedServer);
        LOGGER.debug(() -> "Checked " + file + ": serveraddr=" + value
            + (matches ? " (matches)" : " (conflicts with " + expectedServer + ")"));
        return matches ? Optional.empty() : Optional.of(new Conflict(file, value));
    }

    /**
     * Reads the {@code serveraddr} value from an ini file. Exposed for testing.
     *
     * @return the value, or {@link Optional#empty()} when absent or unreadable.
     */
    static Optional<String> readServerAddr(
        final Path file
    ) {

        try (final var lines = Files.lines(file, StandardCharsets.ISO_8859_1)) {
            return lines
                .map(String::trim)
                .filter(HaspIniManager::isEntryLine)
                .map(line -> line.split("=", 2))
                .filter(kv -> kv.length == 2 && SERVER_ADDR_KEY.equalsIgnoreCase(kv[0].trim()))
                .map(kv -> kv[1].trim())
                .findFirst();
        } catch (final IOException e) {
            LOGGER.warn(() -> "Could not read " + file, e);
            return Optional.empty();
        }
    }

    private static boolean isEntryLine(
        final String line
    ) {

        return !line.isEmpty()
            && !line.startsWith(";")
            && !line.startsWith("#")
            && !line.startsWith("[");
    }

    /* Writes the modern ini unless it already has the expected content. */
    String tryWrite(
        final Path target,
        final String server
    ) {

        final var content = renderIni(server);
        if (alreadyMatches(target, content)) {
            // The ini is already current, so also point to the remote access setting.
            LOGGER.debug(() -> "HASP config at " + target + " already current, skipping write");
            return LicenseServiceMessages.format(
                "license.localSentinelCannotConnect.alreadyCurrent",
                target.toString(),
                productName) + System.lineSeparator()
                + AccIdentityRegistration.remoteAccessHint(server, productName);
        }
        try {
            Files.createDirectories(target.getParent());
            Files.writeString(target, content, StandardCharsets.ISO_8859_1);
            LOGGER.info(() -> "Wrote HASP config to " + target);
            return LicenseServiceMessages.format(
                "license.localSentinelCannotConnect.autoGenerated",
                target.toString(),
                productName);
        } catch (final IOException e) {
            LOGGER.warn(() -> "Could not write HASP config to " + target, e);
            return LicenseServiceMessages.format(
                "license.localSentinelCannotConnect.writeFailed",
                target.toString(),
                String.valueOf(e.getMessage()));
        }
    }

    private String renderIni(
        final String server
    ) {

        return String.join(System.lineSeparator(),
            "; Auto-generated by " + this.productName + " - do not edit manually",
            "serveraddr = " + server,
            "broadcastsearch = 1",
            "aggressive = 1",
            "");
    }

    private static boolean alreadyMatches(
        final Path target,
        final String expectedContent
    ) {

        try {
            return Files.isRegularFile(target)
                && Files.readString(target, StandardCharsets.ISO_8859_1).equals(expectedContent);
        } catch (final IOException e) {
            LOGGER.debug(() -> "Could not read " + target + " for comparison", e);
            return false;
        }
    }

    private static String formatConflicts(
        final List<Conflict> conflicts,
        final String expectedServer
    ) {

        final var joined = conflicts.stream()
            .map(Conflict::toString)
            .collect(Collectors.joining("\n"));
        return LicenseServiceMessages.format(
            "license.localSentinelCannotConnect.conflictingFiles",
            joined,
            expectedServer);
    }

    /** One ini file whose {@code serveraddr} conflicts. */
    record Conflict(
        Path file,
        String foundServer
    ) {

        @Override
        public String toString() {
            return this.file + " (" + this.foundServer + ")";
        }
    }
}
