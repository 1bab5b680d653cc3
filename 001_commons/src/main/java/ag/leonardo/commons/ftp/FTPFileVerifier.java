package ag.leonardo.commons.ftp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FTP verifier that downloads file samples into memory rather than to disk.
 * This prevents any risk of partial downloads writing to unintended locations.
 */
public class FTPFileVerifier {

    private static final Logger LOGGER = LogManager.getLogger(FTPFileVerifier.class);
    /**
     * For files shorter than this, all three samples cover the whole file.
     */
    private static final int SAMPLE_SIZE = 1024 * 1024; // 1 MB samples

    private final FTPConnection connection;

    public FTPFileVerifier(final FTPConnection connection) {
        this.connection = connection;
    }

    /** The client a sequential entry point hands {@link #verifyUploadedFileHybrid}. */
    FTPClient newClient() {
        return FTPClientSupport.createClient(connection.tlsEnabled());
    }

    /**
     * Performs hybrid verification of an uploaded file using both size and sample checksums:
     * - Size verification: quick check of file size match
     * - Sample verification: checksums of first, middle, and last 1MB
     *
     * All downloads go directly to memory, eliminating the risk of partial downloads
     * to the client system or any other unintended locations.
     *
     * @param localPath path to the local file that was uploaded
     * @param remoteFilePath remote FTP path of the uploaded file
     * @return true if all verification passes, false if any error occurs or verification fails
     */
    public boolean verifyUploadedFileHybrid(final Path localPath, final String remoteFilePath) {
        return verifyUploadedFileHybrid(newClient(), localPath, remoteFilePath);
    }

    /**
     * Passes only when sizes match and all three samples match; the client is always disconnected
     * afterwards.
     */
    boolean verifyUploadedFileHybrid(final FTPClient client, final Path localPath, final String remoteFilePath) {
        LOGGER.info(() -> "Starting hybrid verification for uploaded file: " + localPath.getFileName());

        try {
            configureFtpClient(client);
            FTPClientSupport.connectAndLogin(client, connection);

            if (!verifySizeMatch(client, localPath, remoteFilePath)) {
                return false;
            }

            return verifySampleChecksums(client, localPath, remoteFilePath);

        } catch (IOException e) {
            LOGGER.error("Hybrid verification error for uploaded file: {}", () -> localPath.getFileName(), () -> e);
            return false;
        } finally {
            FTPClientSupport.disconnect(client);
        }
    }

    private void configureFtpClient(final FTPClient client) {
        FTPClientSupport.configureDefaults(client);
    }

    /**
     * Verifies that the local file size matches the remote file size.
     */
    private boolean verifySizeMatch(final FTPClient client, final Path localPath, final String remoteFilePath) throws IOException {
        var localSize = Files.size(localPath);
        var remote = FTPClientSupport.RemotePath.parse(remoteFilePath);
        // Leaves the session in the file's directory, so later sample downloads use the bare file
        // name.
        if (!remote.directory().isEmpty()) {
            final var directory = remote.directory();
            final var changed = client.changeWorkingDirectory(directory);
            if (!changed) {
                LOGGER.warn(() -> "Failed to change to directory: " + directory
                        + " (FTP reply: " + client.getReplyCode() + ")");
                return false;
            }
        }
        var files = client.listFiles(remote.fileName());

        if (files == null || files.length == 0) {
            LOGGER.warn(() -> "Remote file not found for size verification: " + remoteFilePath +
                    " (FTP reply: " + client.getReplyCode() + ")");
            return false;
        }

        // Only the first listing entry is used; servers that list a single file return exactly one
        // entry.
        var remoteSize = files[0].getSize();

        if (localSize != remoteSize) {
            LOGGER.warn(() -> "Size mismatch for " + localPath.getFileName() +
                    ": local=" + localSize + " bytes, remote=" + remoteSize + " bytes");
            return false;
        }

        LOGGER.info(() -> "Size verification passed for " + localPath.getFileName() +
                ": " + localSize + " bytes");
        return true;
    }

    /**
     * Verifies checksums of first, middle, and last 1MB samples.
     */
    private boolean verifySampleChecksums(final FTPClient client, final Path localPath, final String remoteFilePath) throws IOException {
        long fileSize = Files.size(localPath);
        // For example a 5 MB file gives a middle offset of 2 MB and a last offset of 4 MB, each
        // covering 1 MB; for a 300 KB file every offset is 0.
        long sampleSize = Math.min(SAMPLE_SIZE, fileSize);
        var remoteFileName = FTPClientSupport.RemotePath.parse(remoteFilePath).fileName();

        // Verify first sample
        if (!verifySample(client, localPath, remoteFileName, 0, sampleSize, "First")) {
            return false;
        }

        // Verify middle sample
        long middleOffset = Math.max(0, (fileSize - SAMPLE_SIZE) / 2);
        if (!verifySample(client, localPath, remoteFileName, middleOffset, SAMPLE_SIZE, "Middle")) {
            return false;
        }

        // Verify last sample
        long lastOffset = Math.max(0, fileSize - SAMPLE_SIZE);
        return verifySample(client, localPath, remoteFileName, lastOffset, SAMPLE_SIZE, "Last");
    }

    private boolean verifySample(final FTPClient client, final Path localPath, final String remoteFileName,
                                 final long offset, final long size, final String label) throws IOException {
        var localChecksum = calculateLocalSampleChecksum(localPath, offset, size);
        var remoteChecksum = calculateRemoteChecksum(client, remoteFileName, offset, size);

        if (localChecksum.equals(remoteChecksum)) {
            LOGGER.info(() -> label + " sample verification passed for: " + localPath.getFileName());
            return true;
        }

        LOGGER.warn(() -> label + " sample checksum mismatch for: " + localPath.getFileName());
        return false;
    }

    /**
     * Calculates SHA-256 checksum of a local file sample without loading full file into memory.
     */
    private static String calculateLocalSampleChecksum(final Path localPath, final long offset, final long size) throws IOException {
        try (var is = Files.newInputStream(localPath)) {
            // skip and a single read may each return short; the digest covers only bytesRead
            // bytes.
            is.skip(offset);
            var buffer = new byte[(int) size];
            var bytesRead = is.read(buffer);

            return DigestUtils.sha256Hex(new ByteArrayInputStream(buffer, 0, bytesRead));
        }
    }

    /**
     * Downloads a sample of the remote file and calculates its SHA-256 checksum.
     */
    private static String calculateRemoteChecksum(final FTPClient client, final String remoteFileName,
                                                  final long offset, final long size) throws IOException {
        // The REST offset makes the server start sending at this byte; the whole rest of the file
        // is buffered in memory and then cut to size.
        client.setRestartOffset(offset);
        var baos = new ByteArrayOutputStream();
        var retrieved = client.retrieveFile(remoteFileName, baos);

        if (!retrieved) {
            throw new IOException("Failed to retrieve remote file sample from: " + remoteFileName +
                    " (FTP reply: " + client.getReplyCode() + ")");
        }

        var data = baos.toByteArray();
        // Uses fewer bytes when the remote file ends before offset plus size.
        var length = (int) Math.min(size, data.length);

        return DigestUtils.sha256Hex(new ByteArrayInputStream(data, 0, length));
    }

}
