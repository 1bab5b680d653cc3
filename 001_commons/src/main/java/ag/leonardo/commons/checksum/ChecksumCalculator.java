package ag.leonardo.commons.checksum;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Checksums of local files.
 */
public final class ChecksumCalculator {

    private ChecksumCalculator() {
    }

    /**
     * Calculates the SHA-256 checksum of a whole file, streaming it rather than loading it.
     *
     * @param path the file
     * @return the lower-case hex SHA-256 of the file
     * @throws IOException if the file cannot be read
     */
    public static String calculate(final Path path) throws IOException {
        // The stream is closed even when hashing fails, and DigestUtils reads it in chunks, so
        // memory use does not grow with the file size.
        try (final InputStream in = Files.newInputStream(path)) {
            return DigestUtils.sha256Hex(in);
        }
    }
}
