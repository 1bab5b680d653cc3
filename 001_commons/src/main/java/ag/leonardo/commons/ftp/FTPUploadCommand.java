package ag.leonardo.commons.ftp;

import ag.leonardo.commons.config.ConfigLoader;
import ag.leonardo.commons.config.Configuration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Uploads a local file to an FTP server. A thin adapter over {@link FTPUploader}.
 *
 * <p>It reads three keys: the local file, the remote path, and ({@code ftp.configuration.file})
 * the configuration file that names the server host.
 */
public final class FTPUploadCommand {

    private static final Logger LOGGER = LogManager.getLogger(FTPUploadCommand.class);

    static final String LOCAL_PATH = "local.file.path";
    static final String REMOTE_PATH = "remote.file.path";
    static final String CONFIGURATION_FILE = "ftp.configuration.file";
    private static final String HOST = "ftp.host";

    private FTPUploadCommand() {
    }

    public static void main(final String[] args) {
        run(ConfigLoader.empty(), FTPUploader::new);
    }

    /**
     * @throws IllegalArgumentException if a required key is missing or names nothing to upload
     * @throws IllegalStateException if the transfer fails
     */
    static void run(final Configuration settings, final Supplier<FTPUploader> newUploader) {
        // Path.of fails before the other keys are checked if the value is not a valid path.
        final var localPath = Path.of(required(settings, LOCAL_PATH));
        final var remotePath = required(settings, REMOTE_PATH);
        // The config file is read only to build a label for log and error messages; a missing host
        // stops the run before any upload starts.
        final var target = hostOf(required(settings, CONFIGURATION_FILE)) + ":" + remotePath;

        if (Files.notExists(localPath)) {
            throw new IllegalArgumentException("Nothing to upload at " + LOCAL_PATH + "=" + localPath);
        }

        LOGGER.info(() -> "Uploading " + localPath + " to " + target);
        // Any false result from the uploader is turned into an exception, so callers see failure
        // only through the thrown exception.
        if (!newUploader.get().upload(localPath.toString(), remotePath)) {
            throw new IllegalStateException("Upload of " + localPath + " to " + target + " failed");
        }
        LOGGER.info(() -> "Uploaded " + localPath + " to " + target);
    }

    private static String required(final Configuration settings, final String key) {
        // A blank value counts as missing, like an absent key.
        return settings.resolve(key).asString().filter(Predicate.not(String::isBlank))
                .orElseThrow(() -> new IllegalArgumentException(key + " is not set"));
    }

    /**
     * The host named by a configuration file, used only to name the upload target.
     */
    private static String hostOf(final String configurationFile) {
        return ConfigLoader.createConfigInstance(configurationFile).findProperty(HOST)
                .orElseThrow(() -> new IllegalStateException(
                        configurationFile + " names no " + HOST
                                + ": the file is missing or still git-crypt locked"));
    }
}
