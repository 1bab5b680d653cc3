/*
 * Checks that registration reads the remote-access form, merges the licence server address into
 * its server list and posts the result back. The page is served from conf_to.html and the post
 * goes to action.html on a loopback HttpServer. Each test sets `page`, calls `registerIfNeeded`
 * one or more times and then inspects the bodies collected in `posts`. `mergeServerList` is also
 * checked alone for how credentialed entries replace each other.
 */
package ag.leonardo.licensefacade.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ag.leonardo.commons.config.ConfigLoader;
import ag.leonardo.licensefacade.api.ServiceConfiguration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Registration against an HttpServer on a free loopback port standing in for the ACC pages.
 */
class AccIdentityRegistrationTest {

    @TempDir
    Path dir;

    private HttpServer acc;
    private URI baseUri;
    /**
     * Set by the test thread and read by the server's handler thread.
     */
    private volatile String page;
    /**
     * Appended from the server's handler thread, hence a thread-safe list.
     */
    private final List<String> posts = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startAcc() throws IOException {
        acc = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each form request returns whatever `page` holds at that moment, so a test can swap the
        // page between registrations.
        acc.createContext("/_int_/conf_to.html", exchange -> answer(exchange, page));
        acc.createContext("/_int_/action.html", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, "OK<br>");
        });
        acc.start();
        // Port 0 made the server take a free port, read back here to build the base address.
        baseUri = URI.create("http://127.0.0.1:" + acc.getAddress().getPort() + "/_int_/");
    }

    @AfterEach
    void stopAcc() {
        acc.stop(0);
    }

    private static void answer(final HttpExchange exchange, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The body length is sent first; closing the stream completes the exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        try (var out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String form(final String serverList) {
        return "<form><input type=\"checkbox\" id=\"accesstoremote\" checked=\"checked\">"
            + "<input type=\"checkbox\" id=\"broadcastsearch\">"
            + "<textarea name=\"serverlist\" id=\"serverlist\">" + serverList + "</textarea></form>";
    }

    private ServiceConfiguration config(final String productProperties) throws IOException {
        // A new file each time: ConfigLoader caches what it loaded per path.
        final Path product = Files.writeString(Files.createTempFile(dir, "product", ".properties"), productProperties);
        // Network accessibility with no EMS URL; the server address reaches registration
        // separately through `register`.
        return new ServiceConfiguration("Vertigo", null, "network", null,
            ConfigLoader.createConfigInstance(product), dir.resolve("state.properties"));
    }

    private void register(final ServiceConfiguration config, final String address) {
        AccIdentityRegistration.registerIfNeeded(config, LicenseServerAddress.parse(address), baseUri);
    }

    @Test
    void postsTheMergedServerList() throws IOException {
        // Mixed CRLF and LF line ends, plus one entry with credentials.
        page = form("old.example.com\r\nu:p@cloud.example.com\n");

        register(config(""), "Licenses.Example.com:1947");

        // The checked box posts 1 and the unchecked one 0. Existing entries keep their order, with
        // CRLF reduced to LF. The address is appended lower-cased, and the credentialed entry
        // stays because the new address has none.
        assertEquals(List.of("config\naccesstoremote=1\nbroadcastsearch=0\nserverlist\n"
            + "old.example.com\nu:p@cloud.example.com\nlicenses.example.com:1947\n\n/serverlist\n/config\n"), posts);
    }

    @Test
    void credentialedAddressReplacesOtherIdentities() {
        // Adding an address with credentials drops the other credentialed entries, keeps plain
        // ones and appends the new address last.
        assertEquals(List.of("old.example.com", "me:pw@leonardo-x.sentinelcloud.com"),
            AccIdentityRegistration.mergeServerList(List.of("old.example.com", "u:p@cloud.example.com"),
                LicenseServerAddress.parse("me:pw@leonardo-x.sentinelcloud.com")));
    }

    @Test
    void postsNothingWhenListedLoopbackDisabledOrFormless() throws IOException {
        // Already listed: the host match ignores case, and a bare host counts as port 1947.
        page = form("LICENSES.example.com:1947\n");
        register(config(""), "licenses.example.com");
        // A loopback address is never registered.
        register(config(""), "localhost:1947");
        page = form("");
        // The product property turns registration off even though the list is empty.
        register(config("license-manager.enableAccRegistration=false\n"), "licenses.example.com");
        page = "<html>Not found</html>";
        // A page without the form leads to no post.
        register(config(""), "licenses.example.com");

        assertEquals(List.of(), posts);
    }
}
