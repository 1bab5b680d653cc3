package ag.leonardo.commons.ftp;

import java.io.IOException;
import java.time.Duration;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Connection setup shared by the FTP upload and verification paths. */
final class FTPClientSupport {

    private static final Logger LOGGER = LogManager.getLogger(FTPClientSupport.class);

    /**
     * Connect timeout applies while opening the control connection; the data timeout bounds each
     * wait for data on a transfer socket, so a stalled transfer fails after a minute instead of
     * hanging.
     */
    static final int CONNECT_TIMEOUT_MS = 30_000;
    static final int DATA_TIMEOUT_MS = 60_000;

    private FTPClientSupport() {
    }

    /**
     * An FTPSClient built with the no-argument constructor uses explicit TLS, negotiated over the
     * normal control port after connecting.
     */
    static FTPClient createClient(final boolean tlsEnabled) {
        return tlsEnabled ? new FTPSClient() : new FTPClient();
    }

    static void configureDefaults(final FTPClient client) {
        client.setConnectTimeout(CONNECT_TIMEOUT_MS);
        client.setDataTimeout(Duration.ofMillis(DATA_TIMEOUT_MS));
    }

    /**
     * Opens a session: connects to the host, verifies the reply, logs in, protects the data channel
     * (for FTPS), switches to passive mode and to binary transfers. Callers still decide where things
     * live on the server (the session starts in the account's default directory).
     *
     * @throws IOException if the server refuses the connection or the login fails
     */
    static void connectAndLogin(final FTPClient client, final FTPConnection connection) throws IOException {
        LOGGER.debug(() -> "Connecting to FTP server: " + connection.host() + ":" + connection.port());
        client.connect(connection.host(), connection.port());
        // connect() can return without throwing while the server greets with a refusal code, so
        // the greeting reply has to be checked here.
        final int replyCode = client.getReplyCode();
        if (!FTPReply.isPositiveCompletion(replyCode)) {
            throw new IOException("FTP server refused connection: " + replyCode);
        }
        final boolean loginSuccess = client.login(connection.username(), connection.password());
        if (!loginSuccess) {
            throw new IOException("FTP login failed: " + client.getReplyString());
        }

        // Must run after login and before any data transfer, because the protection level is
        // negotiated per session and only affects data connections opened later.
        protectDataChannel(client);

        // Passive mode and binary type are per-session settings, so they are applied on every new
        // connection; callers that need text mode override the type afterwards.
        client.enterLocalPassiveMode();
        client.setFileType(FTP.BINARY_FILE_TYPE);

        LOGGER.debug(() -> "FTP connection established, passive mode enabled, binary transfer mode set");
    }

    private static void protectDataChannel(final FTPClient client) throws IOException {
        // Encrypt the data channel as well, not just the control channel.
        if (client instanceof final FTPSClient secureClient) {
            // PBSZ 0 has to be sent before PROT; with TLS the buffer size is always zero.
            secureClient.execPBSZ(0);
            secureClient.execPROT("P");
            LOGGER.debug(() -> "FTPS data channel protection enabled");
        }
    }

    static void disconnect(final FTPClient client) {
        // Safe to call from a finally block after a failed connect: an unconnected or null client
        // is left alone.
        if (client == null || !client.isConnected()) {
            return;
        }
        try {
            LOGGER.debug(() -> "Disconnecting from FTP server");
            // Logout and disconnect are tried separately so a failed QUIT still closes the socket.
            client.logout();
        } catch (IOException e) {
            LOGGER.debug(() -> "Error during FTP logout: " + e.getMessage());
        }
        try {
            client.disconnect();
        } catch (IOException e) {
            LOGGER.debug(() -> "Error during FTP disconnect: " + e.getMessage());
        }
    }

    /**
     * A {@code directory}/{@code fileName} pair of a remote path, where the directory is empty when the
     * path names a file in the account's default directory.
     */
    record RemotePath(String directory, String fileName) {

        /**
         * Only a slash after position 0 splits the path: "a/b.zip" gives ("a", "b.zip"), while
         * "/b.zip" keeps the whole string as the file name with an empty directory.
         */
        static RemotePath parse(final String remoteFilePath) {
            final var lastSlash = remoteFilePath.lastIndexOf('/');
            final var directory = lastSlash > 0 ? remoteFilePath.substring(0, lastSlash) : "";
            final var fileName = lastSlash > 0 ? remoteFilePath.substring(lastSlash + 1) : remoteFilePath;
            return new RemotePath(directory, fileName);
        }
    }
}
