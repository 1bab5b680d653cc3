/*
 * Uploads a local file to an FTP server. Connection settings come from a properties file whose
 * name is itself resolved from configuration. Files whose path ends in ".zip" go through a retry
 * loop: each attempt uploads, then verifies, and only a verified upload is followed by a checksum
 * sidecar. Any other file is uploaded once with no verification. The uploader and verifier share
 * one connection object, built in the constructor.
 */
package ag.leonardo.commons.ftp;

import ag.leonardo.commons.config.ConfigLoader;
import ag.leonardo.commons.config.Configuration;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FTPUploader {

    private static final Logger LOGGER = LogManager.getLogger(FTPUploader.class);

    /**
     * Resolved once when the class loads, so every instance made by the default constructor reads
     * the same file; falls back to the dev properties file when the key is unset.
     */
    private static final String CONFIGURATION_FILE_NAME =
            ConfigLoader.empty()
                    .resolve("ftp.configuration.file")
                    .asString()
                    .orElse("configuration.dev.properties");
    private static final String TLS_ENABLED_PROP = "ftp.tls.enabled";

    /**
     * Counts total attempts including the first, so a zip is uploaded at most 3 times with 2 waits
     * between them, 4 seconds of delay in all.
     */
    private static final int MAX_UPLOAD_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 2000L;

    private final FTPFileUploader uploader;
    private final FTPFileVerifier verifier;

    /**
     * The single FTPConnection is passed to both collaborators, so uploads and verification use
     * the same host, port, credentials and TLS setting.
     */
    public FTPUploader() {
        final ConfigLoader config = ConfigLoader.createConfigInstance(CONFIGURATION_FILE_NAME);
        final boolean removePreviousReleases =
                ConfigLoader.empty()
                        .resolve("ftp.remove.previous.releases")
                        .asBoolean()
                        .orElse(false);
        final FTPConnection connection = connectionFrom(config);
        this.uploader = new FTPFileUploader(connection, removePreviousReleases);
        this.verifier = new FTPFileVerifier(connection);
    }

    /**
     * Package-visible so callers in this package can supply their own uploader and verifier
     * without loading any configuration.
     */
    FTPUploader(FTPFileUploader uploader, FTPFileVerifier verifier) {
        this.uploader = uploader;
        this.verifier = verifier;
    }

    /**
     * Missing keys fall back to localhost, port 21, null username and password, and TLS off.
     */
    static FTPConnection connectionFrom(ConfigLoader config) {
        return new FTPConnection(
                config.findProperty("ftp.host").orElse("localhost"),
                config.resolve("ftp.port").asInt().orElse(21),
                config.findProperty("ftp.username").orElse(null),
                config.findProperty("ftp.password").orElse(null),
                tlsEnabled(config.getConfiguration()));
    }

    static boolean tlsEnabled(final Configuration configuration) {
        return configuration.resolve(TLS_ENABLED_PROP).asBoolean().orElse(false);
    }

    /**
     * The branch depends only on the string's suffix and is case-sensitive: "a.zip" is verified
     * with retries, while "a.ZIP" or "a.jar" gets one plain upload.
     */
    public boolean upload(final String localFilePath, final String remoteFilePath) {
        final Path localPath = Paths.get(localFilePath);
        return localFilePath.endsWith(".zip")
                ? uploadWithChecksumVerification(localPath, remoteFilePath)
                : uploader.upload(localPath, remoteFilePath);
    }

    /**
     * Returns true as soon as one attempt both uploads and passes hybrid verification. The sidecar
     * upload's result does not affect the returned value.
     */
    private boolean uploadWithChecksumVerification(
            final Path localPath, final String remoteFilePath) {
        for (int attempt = 1; attempt <= MAX_UPLOAD_RETRIES; attempt++) {
            // The lambdas below need an effectively final copy of the loop counter.
            final int currentAttempt = attempt;

            // The delay falls only between attempts, never before the first.
            if (attempt > 1) {
                LOGGER.warn(
                        () ->
                                "Retry upload attempt "
                                        + currentAttempt
                                        + " of "
                                        + MAX_UPLOAD_RETRIES
                                        + " for: "
                                        + localPath.getFileName());
                waitBeforeRetry();
            }

            final boolean uploadSuccess = uploader.upload(localPath, remoteFilePath);

            if (uploadSuccess && verifier.verifyUploadedFileHybrid(localPath, remoteFilePath)) {
                uploader.uploadChecksumSidecar(localPath, remoteFilePath);
                if (attempt > 1) {
                    LOGGER.info(
                            () ->
                                    "Upload verification successful after "
                                            + currentAttempt
                                            + " attempts for: "
                                            + localPath.getFileName());
                }
                return true;
            }

            // The failure is logged by step so the warning shows whether the transfer or the
            // verification failed.
            if (!uploadSuccess) {
                LOGGER.warn(
                        () ->
                                "Upload failed on attempt "
                                        + currentAttempt
                                        + " for: "
                                        + localPath.getFileName());
            } else {
                LOGGER.warn(
                        () ->
                                "Upload verification failed on attempt "
                                        + currentAttempt
                                        + " for: "
                                        + localPath.getFileName());
            }
        }

        LOGGER.error(
                () ->
                        "Upload verification failed after "
                                + MAX_UPLOAD_RETRIES
                                + " attempts for: "
                                + localPath.getFileName());
        return false;
    }

    /**
     * After an interrupt the flag stays set, so any later Thread.sleep throws at once and the
     * remaining retries run without delay.
     */
    private static void waitBeforeRetry() {
        try {
            Thread.sleep(RETRY_DELAY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.warn(() -> "Retry delay interrupted");
        }
    }
}
