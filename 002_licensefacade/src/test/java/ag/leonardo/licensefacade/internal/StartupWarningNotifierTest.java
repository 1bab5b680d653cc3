/*
 * Checks how licence and service state become startup warnings and how presenting them reacts to
 * dismissals kept in a per-user state file. `detect` turns a `ServiceConfiguration` and an
 * optional `Feature` into warnings: an expiry inside the window, or an EMS URL that gives no HTTP
 * answer. `present` passes warnings to an injected dialog function that returns the ticked ones.
 * Ticked warnings are written to the state file keyed by kind, with the warning's token as value.
 * The tests use separate notifier instances, so the only state they share is that file.
 */
package ag.leonardo.licensefacade.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.commons.config.ConfigLoader;
import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.model.Feature;
import ag.leonardo.licensefacade.api.model.StartupWarning;
import ag.leonardo.licensefacade.internal.util.StartupWarningSuppression;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupWarningNotifierTest {

    /**
     * State-file key for a dismissed expiry warning; its value is the dismissed warning's token,
     * so a warning with another token no longer matches it.
     */
    private static final String DISMISSED = "licenseManager.startupWarning.LICENSE_EXPIRING.dismissed";

    @TempDir
    Path dir;

    /**
     * One entry per dialog call, holding the list it was given; comparing it shows whether
     * presenting reached the dialog at all.
     */
    private final List<List<StartupWarning>> shown = new ArrayList<>();

    /**
     * The product properties file is empty, so settings read from it take their defaults; the
     * state file sits under user/, which nothing here creates.
     */
    private ServiceConfiguration config(final String emsUrl, final String accessibility, final String address)
            throws IOException {
        final Path product = Files.writeString(dir.resolve("product.properties"), "");
        return new ServiceConfiguration("Vertigo", emsUrl, accessibility, address,
            ConfigLoader.createConfigInstance(product), dir.resolve("user/state.properties"));
    }

    /** A notifier whose dialog stand-in records what it shows and ticks the warnings {@code ticked} allows. */
    private StartupWarningNotifier notifier(final ServiceConfiguration config, final boolean ticked) {
        return new StartupWarningNotifier(List::of, StartupWarningSuppression.of(config), (owner, warnings) -> {
            shown.add(warnings);
            return ticked ? Set.copyOf(warnings) : Set.of();
        });
    }

    /**
     * Reads the file the notifier wrote; it throws if presenting never created it.
     */
    private Properties state() throws IOException {
        final Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(dir.resolve("user/state.properties"))) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Expiry lies the given number of days from now; detachedLease is passed straight through.
     */
    private static Feature expiringIn(final int days, final boolean detachedLease) {
        return new Feature(Instant.now().plus(Duration.ofDays(days)), detachedLease);
    }

    @Test
    void expiringLicenceIsWarnedUntilDismissed() throws IOException {
        final ServiceConfiguration config = config(null, "local", null);
        final List<StartupWarning> warnings = StartupWarningNotifier.detect(config, expiringIn(10, false));
        assertEquals(StartupWarning.Kind.LICENSE_EXPIRING, warnings.getFirst().kind());
        assertTrue(warnings.getFirst().message().contains("Vertigo"));

        // Two separate notifiers share only the state file, so the second call is skipped because
        // of what the first one wrote there.
        notifier(config, true).present(null, warnings);
        notifier(config, true).present(null, warnings);

        // A single entry proves the dialog ran only once.
        assertEquals(List.of(warnings), shown);
        assertEquals(warnings.getFirst().token(), state().getProperty(DISMISSED));
    }

    @Test
    void newTokenShowsAgainAndDropsTheStaleDismissal() throws IOException {
        final ServiceConfiguration config = config(null, "local", null);
        final Path stateFile = Files.createDirectories(dir.resolve("user")).resolve("state.properties");
        // Seeds a dismissal whose value differs from the token of the warning built below.
        Files.writeString(stateFile, DISMISSED + "=an older date\n");
        final var warning = new StartupWarning(StartupWarning.Kind.LICENSE_EXPIRING, "a new date", "renew");

        // The dialog ticks nothing, so nothing is dismissed anew and the stale key is removed
        // rather than kept.
        notifier(config, false).present(null, List.of(warning));

        assertEquals(List.of(List.of(warning)), shown);
        assertFalse(state().containsKey(DISMISSED));
    }

    @Test
    void detachedLeasePerpetualAndFarExpiriesGiveNoWarning() throws IOException {
        final ServiceConfiguration config = config(null, "local", null);

        // Ten days out, but a detached lease gives no warning; 400 days lies past the window (40
        // days by default); a null expiry gives none.
        assertEquals(List.of(), StartupWarningNotifier.detect(config, expiringIn(10, true)));
        assertEquals(List.of(), StartupWarningNotifier.detect(config, expiringIn(400, false)));
        assertEquals(List.of(), StartupWarningNotifier.detect(config, new Feature(null, false)));
    }

    @Test
    void unreachableLicensingServiceIsWarned() throws IOException {
        // Answers 404 with no body on every path; the first assertion shows that any HTTP answer
        // counts as reachable.
        final HttpServer ems = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ems.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        ems.start();
        final String silentUrl;
        // Port 0 picks a free port; closing the socket at once leaves nothing listening there, so
        // a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            silentUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/ems";
        }
        try {
            final String answeringUrl = "http://127.0.0.1:" + ems.getAddress().getPort() + "/ems";
            // A null feature adds no expiry warning, so only the service probe can yield one.
            assertEquals(List.of(), StartupWarningNotifier.detect(config(answeringUrl, "local", null), null));

            final List<StartupWarning> warnings = StartupWarningNotifier.detect(config(silentUrl, "local", null), null);
            assertEquals(StartupWarning.Kind.LICENSING_SERVICE_UNREACHABLE, warnings.getFirst().kind());
            // The URL is the token, so dismissing this warning holds only for that URL.
            assertEquals(silentUrl, warnings.getFirst().token());

            // In network mode a remote licence server holds the key: nothing is probed.
            assertEquals(List.of(), StartupWarningNotifier.detect(
                config(silentUrl, "Network", "licenses.example.com:1947"), null));
        } finally {
            // Frees the port even when an assertion fails.
            ems.stop(0);
        }
    }

    @Test
    void expiryWindowTakesOnlyAPositiveOverride() {
        try {
            System.setProperty(StartupWarnings.EXPIRY_WINDOW_DAYS_PROPERTY, "14");
            assertEquals(Duration.ofDays(14), StartupWarnings.configuredWindow());
            System.setProperty(StartupWarnings.EXPIRY_WINDOW_DAYS_PROPERTY, "0");
            // Zero is not positive, so the 40-day default applies; an unparsable value falls back
            // the same way.
            assertEquals(Duration.ofDays(40), StartupWarnings.configuredWindow());
            System.setProperty(StartupWarnings.EXPIRY_WINDOW_DAYS_PROPERTY, "two weeks");
            assertEquals(Duration.ofDays(40), StartupWarnings.configuredWindow());
        } finally {
            // Clears the JVM-wide property so other tests see the default window.
            System.clearProperty(StartupWarnings.EXPIRY_WINDOW_DAYS_PROPERTY);
        }
    }
}
