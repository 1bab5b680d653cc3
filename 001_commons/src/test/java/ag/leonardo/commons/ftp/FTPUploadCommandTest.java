/*
 * Runs FTP uploads end to end against an embedded server whose only user has write permission and
 * a home folder under the temporary directory, so the assertions read uploaded files straight from
 * disk. startServer also writes ftp.properties and points FTPUploadCommand.CONFIGURATION_FILE at
 * it before any test runs the command. Some tests drive FTPUploadCommand.main through system
 * properties, which clearSettings removes after each test. The others call FTPFileUploader or
 * FTPUploadCommand.run directly with the shared connection.
 */
package ag.leonardo.commons.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.commons.config.Configuration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Uploads against an Apache FtpServer started inside the test JVM on a free loopback port.
 */
class FTPUploadCommandTest {

    @TempDir
    static Path work;

    private static Path serverRoot;
    private static FtpServer server;
    private static FTPConnection connection;

    @BeforeAll
    static void startServer() throws Exception {
        serverRoot = Files.createDirectory(work.resolve("server"));
        final FtpServerFactory serverFactory = new FtpServerFactory();
        final ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 lets the operating system choose a free port; the port actually bound is read
        // back once the server has started.
        listenerFactory.setPort(0);
        serverFactory.addListener("default", listenerFactory.createListener());
        final var userManager = new PropertiesUserManagerFactory().createUserManager();
        final BaseUser user = new BaseUser();
        user.setName("uploader");
        user.setPassword("s3cret");
        user.setHomeDirectory(serverRoot.toString());
        // The user gets only a write permission, which uploads into its home folder need.
        user.setAuthorities(List.of(new WritePermission()));
        userManager.save(user);
        serverFactory.setUserManager(userManager);
        server = serverFactory.createServer();
        server.start();
        // The port is read after start, when the listener has bound the port chosen for 0, and the
        // same number is written into ftp.properties below.
        final int port = ((DefaultFtpServer) server).getListener("default").getPort();
        connection = new FTPConnection("127.0.0.1", port, "uploader", "s3cret", false);

        // FTPUploader reads the name of its configuration file once, when its class loads.
        final Path settings = Files.writeString(work.resolve("ftp.properties"),
                "ftp.host=127.0.0.1\nftp.port=" + port + "\nftp.username=uploader\nftp.password=s3cret\n");
        System.setProperty(FTPUploadCommand.CONFIGURATION_FILE, settings.toString());
    }

    @AfterAll
    static void stopServer() {
        server.stop();
        // Removing the property keeps it from reaching test classes that run later in the same
        // JVM.
        System.clearProperty(FTPUploadCommand.CONFIGURATION_FILE);
    }

    @AfterEach
    void clearSettings() {
        System.clearProperty(FTPUploadCommand.LOCAL_PATH);
        System.clearProperty(FTPUploadCommand.REMOTE_PATH);
        System.clearProperty("ftp.remove.previous.releases");
    }

    private static Path release(final String name, final int size) throws IOException {
        final byte[] content = new byte[size];
        // Seeding Random with the size makes the bytes the same on every run for a given size, so
        // content and checksum can be reproduced.
        new Random(size).nextBytes(content);
        return Files.write(work.resolve(name), content);
    }

    private static void runMain(final Path local, final String remote) {
        System.setProperty(FTPUploadCommand.LOCAL_PATH, local.toString());
        System.setProperty(FTPUploadCommand.REMOTE_PATH, remote);
        FTPUploadCommand.main(new String[0]);
    }

    @Test
    void mainUploadsVerifiesAndWritesTheChecksumSidecar() throws IOException {
        // The file holds 3 * 1024 * 1024 + 17 = 3,145,745 bytes, so it is not an exact multiple of
        // 1024.
        final Path zip = release("app-2.0.zip", 3 * 1024 * 1024 + 17);

        runMain(zip, "releases/app-2.0.zip");

        final Path uploaded = serverRoot.resolve("releases/app-2.0.zip");
        // A mismatch of -1 means the uploaded file and the local one are byte for byte identical.
        assertEquals(-1, Files.mismatch(zip, uploaded));
        // The .sha256 file next to the upload must hold exactly the lower-case hex SHA-256 of the
        // local file, with no other text, because the whole file is compared.
        assertEquals(DigestUtils.sha256Hex(Files.readAllBytes(zip)),
                Files.readString(serverRoot.resolve("releases/app-2.0.zip.sha256")));
    }

    @Test
    void mainRemovesPreviousReleasesWhenAsked() throws IOException {
        final Path dir = Files.createDirectories(serverRoot.resolve("tools"));
        Files.writeString(dir.resolve("tool-1.0.zip"), "old");
        Files.writeString(dir.resolve("tool-1.0.zip.sha256"), "old");
        Files.writeString(dir.resolve("other-1.0.zip"), "keep");
        // With this flag set, main should delete the older tool release and its checksum file, but
        // leave a file with a different base name.
        System.setProperty("ftp.remove.previous.releases", "true");

        runMain(release("tool-1.1.zip", 2048), "tools/tool-1.1.zip");

        try (var files = Files.list(dir)) {
            // After the upload only other-1.0.zip, the new release and its new checksum file
            // remain.
            assertEquals(List.of("other-1.0.zip", "tool-1.1.zip", "tool-1.1.zip.sha256"),
                    files.map(p -> p.getFileName().toString()).sorted().toList());
        }
    }

    @Test
    void previousReleasesStayWhenTheNewOneIsNotStored() throws IOException {
        // A directory holding the new release's name makes the server refuse to store it.
        final Path dir = Files.createDirectories(serverRoot.resolve("kept/tool-1.1.zip")).getParent();
        Files.writeString(dir.resolve("tool-1.0.zip"), "old");

        // The server refuses to store the file, so upload returns false.
        assertFalse(new FTPFileUploader(connection, true).upload(release("tool-1.1.zip", 64), "kept/tool-1.1.zip"));

        // The old release survives, so earlier releases must not be removed when storing the new
        // one fails.
        assertEquals("old", Files.readString(dir.resolve("tool-1.0.zip")));
    }

    @Test
    void directoryUploadKeepsTheReleasesItStores() throws IOException {
        Files.writeString(Files.createDirectories(serverRoot.resolve("bundle")).resolve("lib-0.9.jar"), "old");
        final Path bundle = Files.createDirectories(work.resolve("bundle"));
        Files.writeString(bundle.resolve("lib-core.jar"), "core");
        Files.writeString(bundle.resolve("lib-ui.jar"), "ui");

        // With removal on, a directory upload counts as successful.
        assertTrue(new FTPFileUploader(connection, true).upload(bundle, "bundle"));

        try (var files = Files.list(serverRoot.resolve("bundle"))) {
            // Only the two jars just stored are listed, so the older lib-0.9.jar was removed and
            // no .sha256 files were written.
            assertEquals(List.of("lib-core.jar", "lib-ui.jar"), files.map(p -> p.getFileName().toString()).sorted().toList());
        }
    }

    @Test
    void uploadsADirectoryTree() throws IOException {
        final Path tree = Files.createDirectories(work.resolve("tree/sub"));
        Files.writeString(tree.resolve("b.txt"), "b");
        Files.writeString(tree.getParent().resolve("a.txt"), "a");

        // The absolute path /site resolves against the user's home folder, and the nested folder
        // sub is created on the server.
        assertTrue(new FTPFileUploader(connection, false).upload(tree.getParent(), "/site"));

        assertEquals("a", Files.readString(serverRoot.resolve("site/a.txt")));
        assertEquals("b", Files.readString(serverRoot.resolve("site/sub/b.txt")));
    }

    @Test
    void runRejectsMissingSettingsAndFailedTransfers() throws IOException {
        final Properties properties = new Properties();
        properties.setProperty(FTPUploadCommand.LOCAL_PATH, work.resolve("absent.zip").toString());
        properties.setProperty(FTPUploadCommand.CONFIGURATION_FILE, work.resolve("ftp.properties").toString());
        final Configuration settings = new Configuration(properties);

        // The local file does not exist, yet the missing remote path is reported first, with this
        // exact message.
        final var missingKey = assertThrows(IllegalArgumentException.class,
                () -> FTPUploadCommand.run(settings, FTPUploader::new));
        assertEquals(FTPUploadCommand.REMOTE_PATH + " is not set", missingKey.getMessage());

        properties.setProperty(FTPUploadCommand.REMOTE_PATH, "absent.zip");
        final var missingFile = assertThrows(IllegalArgumentException.class,
                () -> FTPUploadCommand.run(settings, FTPUploader::new));
        // Once the remote path is set, the absent local file is rejected with a message starting
        // "Nothing to upload".
        assertTrue(missingFile.getMessage().startsWith("Nothing to upload"));

        properties.setProperty(FTPUploadCommand.LOCAL_PATH, Files.writeString(work.resolve("notes.txt"), "n").toString());
        // This connection points at the same server but uses a wrong password, so the login fails.
        final var refused = new FTPConnection(connection.host(), connection.port(), "uploader", "wrong", false);
        // The failed login surfaces from run as an IllegalStateException.
        assertThrows(IllegalStateException.class, () -> FTPUploadCommand.run(settings,
                () -> new FTPUploader(new FTPFileUploader(refused, false), new FTPFileVerifier(refused))));
        // Nothing reaches the server folder after the failed login.
        assertFalse(Files.exists(serverRoot.resolve("notes.txt")));
    }
}
