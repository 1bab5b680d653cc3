package ag.leonardo.commons.ftp;

import ag.leonardo.commons.checksum.ChecksumCalculator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Uploads single files or whole directory trees, opening one FTP session per file, and can delete
 * earlier releases that share the new file's name prefix and extension.
 */
public class FTPFileUploader {

    private static final Logger LOGGER = LogManager.getLogger(FTPFileUploader.class);
    private static final int KEEP_ALIVE_TIMEOUT_SEC = 300;
    private static final int CONTROL_KEEP_ALIVE_REPLY_TIMEOUT_MS = 5_000;
    private static final int BUFFER_SIZE = 8 * 1024;

    private final FTPConnection connection;
    private final boolean removePreviousReleases;
    /** The remote paths stored so far by the running directory upload, which its cleanup keeps. */
    private final Set<Path> uploadedRemotePaths = new HashSet<>();

    public FTPFileUploader(final FTPConnection connection, final boolean removePreviousReleases) {
        this.connection = connection;
        this.removePreviousReleases = removePreviousReleases;
    }

    /** Builds a fresh client for each upload session. */
    FTPClient newClient() {
        return FTPClientSupport.createClient(connection.tlsEnabled());
    }


    public boolean upload(final Path localPath, final String remoteFilePath) {
        if (Files.isDirectory(localPath)) {
            return uploadDirectory(localPath, remoteFilePath);
        } else {
            // Each upload takes a fresh client because uploadFile always disconnects it when done.
            return uploadFile(newClient(), localPath, remoteFilePath);
        }
    }

    /**
     * Returns false rather than throwing on any I/O failure; the client is disconnected on every
     * path, so it cannot be reused after this call.
     */
    boolean uploadFile(final FTPClient client, final Path localPath, final String remoteFilePath) {
        try (var fis = Files.newInputStream(localPath)) {
            configureFtpClient(client);
            FTPClientSupport.connectAndLogin(client, connection);

            // Leaves the working directory at the target directory, which the cleanup step and the
            // bare-name storeFile below both rely on.
            ensureRemoteDirectoryExists(client, remoteFilePath);

            // Only the bare file name is stored, relative to the directory entered above.
            var fileName = Paths.get(remoteFilePath).getFileName().toString();
            LOGGER.info(() -> "Upload in progress: " + localPath + " -> " + remoteFilePath);
            var success = client.storeFile(fileName, fis);

            if (!success) {
                LOGGER.warn(() -> "Upload failed with FTP reply code: " + client.getReplyCode()
                        + " - " + client.getReplyString());
            } else {
                LOGGER.info(() -> "Upload successful: " + localPath + " -> " + remoteFilePath);
                // Earlier releases go only once the new one is stored.
                if (removePreviousReleases) {
                    cleanupOldVersions(client, remoteFilePath);
                }
            }

            return success;
        } catch (IOException e) {
            LOGGER.error("Upload error: {}, {}", () -> localPath, () -> e);
            return false;
        } finally {
            FTPClientSupport.disconnect(client);
        }
    }

    private boolean uploadDirectory(final Path localDirectory, final String remoteBasePath) {
        LOGGER.info(() -> "Starting directory upload: " + localDirectory + " -> " + remoteBasePath);

        try {
            var fileList = discoverFiles(localDirectory);

            if (fileList.isEmpty()) {
                LOGGER.info(() -> "No files found in directory: " + localDirectory);
                // An existing directory with no regular files counts as success.
                return true; // Empty directory is not an error
            }

            LOGGER.info(() -> "Found " + fileList.size() + " file(s) to upload");
            return uploadAllFiles(localDirectory, remoteBasePath, fileList);

        } catch (IOException e) {
            LOGGER.error("Error during directory upload: " + localDirectory, () -> e);
            return false;
        }
    }

    /**
     * Includes files in nested directories; symbolic links and directories themselves are skipped,
     * and the walk keeps its traversal order.
     */
    private List<Path> discoverFiles(final Path directory) throws IOException {
        try (var paths = Files.walk(directory)) {
            return paths
                    .filter(Files::isRegularFile)
                    .filter(p -> !Files.isSymbolicLink(p))
                    .toList();
        }
    }

    private boolean uploadAllFiles(final Path localDirectory, final String remoteBasePath, final List<Path> fileList) {
        var successCount = 0;
        var failureCount = 0;
        uploadedRemotePaths.clear();

        for (var localFile : fileList) {
            var remoteFilePath = buildRemotePath(localDirectory, remoteBasePath, localFile);

            LOGGER.debug(() -> "Uploading file: " + localFile + " -> " + remoteFilePath);

            // Failures do not stop the loop; every file is tried once and the result is true only
            // when none failed.
            if (uploadFile(newClient(), localFile, remoteFilePath)) {
                successCount++;
                uploadedRemotePaths.add(Paths.get(remoteFilePath));
            } else {
                failureCount++;
                LOGGER.error(() -> "Failed to upload: " + localFile + " -> " + remoteFilePath);
            }
        }

        uploadedRemotePaths.clear();
        var total = fileList.size();
        var successes = successCount;
        var failures = failureCount;
        LOGGER.info(() -> "Directory upload completed: " + successes + "/" + total
                + " files uploaded successfully, " + failures + " failed");

        return failureCount == 0;
    }

    /**
     * Relative path separators are turned into "/", so "dir\sub\a.txt" under base "out" becomes
     * "out/dir/sub/a.txt" on Windows too.
     */
    private static String buildRemotePath(final Path localDirectory, final String remoteBasePath, final Path localFile) {
        // Relative paths only affect the remote directory structure, not security:
        // - localFile is an actual path on the local filesystem (not user input)
        // - remoteBasePath is the target directory on the remote FTP server
        // - FTP server enforces its own access controls
        var relativePath = localDirectory.relativize(localFile).toString().replace("\\", "/");

        // Avoid a double slash when remoteBasePath already ends with one
        if (remoteBasePath.endsWith("/")) {
            return remoteBasePath + relativePath;
        } else {
            return remoteBasePath + "/" + relativePath;
        }
    }

    /**
     * Uploads a sidecar file containing the SHA-256 checksum of the local file.
     * The checksum is written to remoteFilePath with .sha256 extension appended.
     *
     * @param localPath path to the local file (from which checksum is calculated)
     * @param remoteFilePath remote path of the uploaded file
     */
    public void uploadChecksumSidecar(final Path localPath, final String remoteFilePath) {
        uploadChecksumSidecar(newClient(), localPath, remoteFilePath);
    }

    void uploadChecksumSidecar(final FTPClient client, final Path localPath, final String remoteFilePath) {
        try {
            var checksum = ChecksumCalculator.calculate(localPath);
            var sidecarFilePath = remoteFilePath + ".sha256";

            configureFtpClient(client);
            FTPClientSupport.connectAndLogin(client, connection);
            // Overrides the binary type set in connectAndLogin so the server may convert line
            // endings of the text checksum.
            client.setFileType(FTP.ASCII_FILE_TYPE); // Sidecar is text file

            ensureRemoteDirectoryExists(client, sidecarFilePath);

            var sidecarFileName = Paths.get(sidecarFilePath).getFileName().toString();
            // getBytes() uses the platform default charset; a hex checksum stays ASCII either way.
            try (var is = new ByteArrayInputStream(checksum.getBytes())) {
                var uploaded = client.storeFile(sidecarFileName, is);
                if (uploaded) {
                    LOGGER.info(() -> "Checksum sidecar uploaded successfully: " + sidecarFilePath);
                } else {
                    LOGGER.warn(() -> "Failed to upload checksum sidecar: " +
                            sidecarFilePath + " (FTP reply: " + client.getReplyCode() + " - " + client.getReplyString() + ")");
                }
            }
        } catch (IOException e) {
            LOGGER.error("Error uploading checksum sidecar: {}", () -> remoteFilePath, () -> e);
        } finally {
            FTPClientSupport.disconnect(client);
        }
    }

    private void configureFtpClient(final FTPClient client) {
        FTPClientSupport.configureDefaults(client);
        // Sends NOOPs on the control channel every 300 seconds during long transfers so
        // idle-timeout firewalls keep the control connection open.
        client.setControlKeepAliveTimeout(Duration.ofSeconds(KEEP_ALIVE_TIMEOUT_SEC));
        client.setControlKeepAliveReplyTimeout(Duration.ofMillis(CONTROL_KEEP_ALIVE_REPLY_TIMEOUT_MS));
        client.setBufferSize(BUFFER_SIZE);
    }

    /**
     * Paths are parsed with the local file system, so on Windows backslashes show up in the result
     * and are turned back into "/".
     */
    void ensureRemoteDirectoryExists(final FTPClient client, final String remoteFilePath) throws IOException {
        Path remotePath = Paths.get(remoteFilePath);
        Path remoteDir = remotePath.getParent();

        if (remoteDir == null) {
            // A plain file name goes into the login directory unchanged.
            return; // No parent directory, nothing to create
        }

        // Convert backslash separators to forward slashes for FTP
        var directoryPath = normalizeRemotePath(remoteDir.toString().replace("\\", "/"));

        // Try to change to directory (will fail if it doesn't exist)
        if (client.changeWorkingDirectory(directoryPath)) {
            LOGGER.debug(() -> "Remote directory exists: " + directoryPath);
            return;
        }

        LOGGER.warn(() -> "Remote directory does not exist, creating: " + directoryPath);
        createRemoteDirectoryRecursively(client, directoryPath);
    }

    /**
     * For example "/releases/app" becomes "releases/app", created below the current directory
     * rather than at the server root.
     */
    private static String normalizeRemotePath(final String path) {
        if (path.isEmpty()) {
            return path;
        }

        // Strip a leading / so the directory structure is created
        // relative to the current working directory
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private void createRemoteDirectoryRecursively(final FTPClient client, final String directoryPath) throws IOException {
        // Enters each segment in turn, so the session ends up inside the deepest directory; that
        // fact is relied on by cleanup and storeFile.
        String[] segments = directoryPath.split("/");

        for (var segment : segments) {
            if (segment.isEmpty()) {
                continue;
            }

            // Try to change to this directory
            if (!client.changeWorkingDirectory(segment)) {
                // Directory doesn't exist, create it
                var created = client.makeDirectory(segment);
                if (!created) {
                    throw new IOException("Failed to create directory: " + segment);
                }
                LOGGER.debug(() -> "Created remote directory: " + segment);

                // Now change to it
                if (!client.changeWorkingDirectory(segment)) {
                    throw new IOException("Failed to change to newly created directory: " + segment);
                }
            }
        }
    }

    /**
     * Expects the working directory to already be the file's directory. With "app-1.2.zip" the
     * prefix is "app" and the extension "zip", so "app-1.1.zip" is deleted but the new file is
     * not.
     */
    void cleanupOldVersions(final FTPClient client, final String remoteFilePath) throws IOException {
        Path remotePath = Paths.get(remoteFilePath);
        Path remoteDir = remotePath.getParent();
        var filename = remotePath.getFileName().toString();

        if (remoteDir == null) {
            // Files with no parent directory in the path are never cleaned up.
            return; // Can't clean up files in root directory
        }

        // Extract base name: everything before the first separator (hyphen, space, or underscore)
        var firstWord = filename.split("[-\\s_]")[0];
        var lastDot = filename.lastIndexOf('.');
        var extension = lastDot > 0 ? filename.substring(lastDot + 1) : "";

        // Names with no extension, a leading dot, or a leading separator are skipped so that a
        // broad pattern does not delete too much.
        if (firstWord.isEmpty() || extension.isEmpty()) {
            return;
        }

        LOGGER.info(() -> "Cleaning up old versions in " + remoteDir + ": " + firstWord + "*." + extension);

        // List files from the current directory, which ensureRemoteDirectoryExists() changed to
        var files = client.listNames(".");

        if (files == null) {
            var remoteDirPath = remoteDir.toString().replace("\\", "/");
            LOGGER.debug(() -> "No files found in remote directory: " + remoteDirPath);
            return;
        }

        // Find and delete all files matching the pattern: firstWord followed by anything ending with .extension
        // But skip the file we just uploaded (compare just filenames) and those the running directory
        // upload stored before it
        for (var file : files) {
            // Extract just the filename (no path) for pattern matching
            var fileNameOnly = Paths.get(file).getFileName().toString();

            // Plain prefix match: "application.zip" also matches prefix "app".
            if (fileNameOnly.startsWith(firstWord) && fileNameOnly.endsWith("." + extension)
                    && !fileNameOnly.equals(filename)
                    && !uploadedRemotePaths.contains(remoteDir.resolve(fileNameOnly))) {
                deleteRemoteFileWithSidecar(client, remoteDir, fileNameOnly);
            }
        }
    }

    private void deleteRemoteFileWithSidecar(final FTPClient client, final Path remoteDir, final String fileName)
            throws IOException {
        // A failed delete is only logged and the loop moves on to the next match.
        boolean deleted = client.deleteFile(fileName);
        var fullPath = remoteDir.resolve(fileName).toString().replace("\\", "/");
        LOGGER.info(() -> "Deleted old version " + (deleted ? "successfully" : "failed") + ": " + fullPath);

        // Also delete the sidecar checksum file if it exists
        var sidecarFileName = fileName + ".sha256";
        // The sidecar is deleted too; a false result simply means it was missing or could not be
        // removed.
        boolean sidecarDeleted = client.deleteFile(sidecarFileName);
        if (sidecarDeleted) {
            var sidecarFullPath = fullPath + ".sha256";
            LOGGER.info(() -> "Deleted old checksum sidecar: " + sidecarFullPath);
        }
    }

}
