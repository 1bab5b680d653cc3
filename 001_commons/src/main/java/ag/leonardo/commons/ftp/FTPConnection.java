package ag.leonardo.commons.ftp;

/**
 * The connection settings an FTP client needs, used by both {@link FTPFileUploader} and
 * {@link FTPFileVerifier}.
 *
 * @param tlsEnabled whether to connect to the FTP server over FTPS
 */
public record FTPConnection(String host, int port, String username, String password, boolean tlsEnabled) {
}
