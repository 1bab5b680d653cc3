package ag.leonardo.licensefacade.internal.util;

import ag.leonardo.commons.Feature;
import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.model.FeatureFlags;
import ag.leonardo.licensefacade.api.util.LicenseServiceMessages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registers a known remote license server in the server list of the local
 * License Manager's ACC.
 *
 * <p>The remote access form is read with a GET before any write and merged with
 * that current config: the desired server is added unless already listed, and when
 * the desired entry carries credentials, other credentialed entries are removed.
 * The other access toggles are re-submitted as read. When the ACC already lists
 * the server, nothing is written at all.</p>
 */
public final class AccIdentityRegistration {

    private static final Logger LOGGER = LogManager.getLogger(AccIdentityRegistration.class);

    /**
     * The local ACC is always addressed by loopback IP and port 1947. Its pages are resolved
     * against this base.
     */
    private static final URI DEFAULT_BASE_URI = URI.create("http://127.0.0.1:1947/_int_/");

    private static final int CONNECT_TIMEOUT_MS = 1000;
    private static final int READ_TIMEOUT_MS = 2000;
    private static final int WRITE_TIMEOUT_MS = 5000;

    private static final String CONF_TO_PATH = "conf_to.html";
    private static final String ACTION_PATH = "action.html";

    private static final String REMOTE_ACCESS_MESSAGE_KEY =
        "license.localSentinelCannotConnect.remoteAccess";

    /**
     * Lazy matching stops at the first closing textarea. Only the first element with id
     * "serverlist" is read.
     */
    private static final Pattern SERVERLIST_PATTERN = Pattern.compile(
        "<textarea[^>]*\\bid=\"serverlist\"[^>]*>([\\s\\S]*?)</textarea>");
    private static final Pattern ACCESSTOREMOTE_PATTERN = Pattern.compile(
        "<input[^>]*\\bid=\"accesstoremote\"[^>]*>");
    private static final Pattern BROADCASTSEARCH_PATTERN = Pattern.compile(
        "<input[^>]*\\bid=\"broadcastsearch\"[^>]*>");

    private AccIdentityRegistration() {}

    /**
     * Registers the given remote address at the local License Manager,
     * {@linkplain FeatureFlags feature-flag gated}. An entry of the same server that
     * is already listed is kept (see {@link #mergeServerList}).
     *
     * @param config      service configuration, consulted for the registration flag.
     * @param address     the remote license server, as configured.
     */
    public static void registerIfNeeded(
        final ServiceConfiguration config,
        final LicenseServerAddress address
    ) {
        registerIfNeeded(config, address, DEFAULT_BASE_URI);
    }

    /**
     * {@linkplain #registerIfNeeded(ServiceConfiguration,LicenseServerAddress) Feature-flag gate}
     * with the ACC base as a parameter — package-private.
     */
    static void registerIfNeeded(
        final ServiceConfiguration config,
        final LicenseServerAddress address,
        final URI baseUri
    ) {
        // The flag defaults to true, so registration happens when the property is absent.
        if (new Feature(
            config.getConfigLoader(),
            FeatureFlags.PROPERTY_LICENSE_MANAGER_ENABLE_ACC_REGISTRATION, true).isActive()
        ) {
            registerIfNeeded(address, baseUri);
        }
    }

    /**
     * Unconditional registration against the given ACC base — package-private.
     * Loopback addresses are never registered.
     */
    static void registerIfNeeded(
        final LicenseServerAddress address,
        final URI baseUri
    ) {
        // A loopback server is already the local License Manager, so listing it in its own server
        // list is pointless.
        if (address.isLoopback()) {
            return;
        }
        // Reading first preserves the current toggles and server entries in the write. If the read
        // fails, nothing is written, which avoids overwriting the ACC with defaults.
        final AccRemoteConfig current = readCurrentConfig(baseUri, address);
        if (current == null) {
            return;
        }
        // This only warns; the server list is still written so it takes effect once the setting is
        // enabled.
        if (!current.accessToRemote()) {
            LOGGER.warn(
                "\"Allow Access to Remote Licenses\" is off in the ACC: the local "
                    + "License Manager ignores its server list, {} included",
                address::redacted);
        }
        final List<String> updated = mergeServerList(current.serverList(), address);
        // An identical server list means the ACC is already in the desired state: write nothing.
        if (updated.equals(current.serverList())) {
            LOGGER.debug("ACC already lists {}", address::redacted);
            return;
        }
        postConfig(baseUri, current.accessToRemote(), current.broadcastSearch(), updated, address);
    }

    /**
     * The guidance line about the remote access setting for {@code server}.
     */
    public static String remoteAccessHint(
        final String server,
        final String productName
    ) {

        return LicenseServiceMessages.format(REMOTE_ACCESS_MESSAGE_KEY, server, productName);
    }

    /**
     * Merges {@code address} into the {@code current} server list — package-private for tests.
     *
     * <p>An entry naming the same server is kept where it stands; otherwise the
     * normalized address is appended. When the desired address carries credentials,
     * all other credentialed entries are removed.</p>
     */
    static List<String> mergeServerList(
        final List<String> current,
        final LicenseServerAddress address
    ) {

        // Only a credentialed desired address removes other identities. A plain address leaves
        // existing credentialed entries untouched.
        final boolean supersedesIdentities = address.hasCredentials();
        final List<String> result = new ArrayList<>();
        boolean desiredKept = false;
        for (final var entry : current) {
            // This check comes first, so a matching entry is kept even when it is credentialed.
            if (address.sameServerAs(entry)) {
                // The desired entry itself: keep it where it stands.
                result.add(entry);
                desiredKept = true;
            } else if (supersedesIdentities && isCredentialed(entry)) {
                LOGGER.info("Removing previous ACC identity {}", redactCredentialedEntry(entry));
            } else {
                result.add(entry);
            }
        }
        if (!desiredKept) {
            // The new entry is appended last, so existing entries keep their order.
            result.add(address.normalized());
        }
        return result;
    }

    private static boolean isCredentialed(
        final String entry
    ) {

        // Any '@' counts as credentials.
        return entry.indexOf('@') >= 0;
    }

    /** Redacts the part before the last {@code @} for logging, keeping host:port visible. */
    private static String redactCredentialedEntry(
        final String entry
    ) {

        final int atIdx = entry.lastIndexOf('@');
        // For example, "u:p@host:1947" becomes "***@host:1947". Using lastIndexOf keeps the host
        // visible even if the password contains '@'.
        return atIdx >= 0 ? "***@" + entry.substring(atIdx + 1) : entry;
    }

    /** Parses the relevant fields of an ACC remote-access page — package-private. */
    static AccRemoteConfig parseConfigHtml(
        final String html
    ) {

        return new AccRemoteConfig(
            parseChecked(html, ACCESSTOREMOTE_PATTERN),
            parseChecked(html, BROADCASTSEARCH_PATTERN),
            parseServerList(html));
    }

    /** Reads the current remote access config, {@code null} on any read failure. */
    private static AccRemoteConfig readCurrentConfig(
        final URI baseUri,
        final LicenseServerAddress addressForLog
    ) {

        HttpURLConnection conn = null;
        try {
            // Proxy.NO_PROXY stops a system proxy from intercepting calls to the loopback ACC.
            conn = (HttpURLConnection) baseUri.resolve(CONF_TO_PATH).toURL()
                .openConnection(Proxy.NO_PROXY);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("GET");
            // A redirect is not followed; it shows up as a non-200 status and aborts the read.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Accept", "text/html,*/*;q=0.1");
            final int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                LOGGER.warn("ACC config read for {} returned HTTP {}", addressForLog.redacted(), status);
                return null;
            }
            // findField throws IllegalStateException when a field is missing. It is caught below,
            // so every read fails with null rather than an exception.
            return parseConfigHtml(readBody(conn.getInputStream()));
        } catch (final IOException | IllegalStateException e) {
            // IllegalStateException: the page has no remote access form.
            LOGGER.warn("ACC config read for {} failed: {}", addressForLog.redacted(), e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void postConfig(
        final URI baseUri,
        final boolean accessToRemote,
        final boolean broadcastSearch,
        final List<String> serverList,
        final LicenseServerAddress addressForLog
    ) {

        // The address is redacted — it can carry "user:pass@host:port".
        LOGGER.info("Adding {} to the ACC server list", addressForLog::redacted);
        final String body = buildConfigBody(accessToRemote, broadcastSearch, serverList);
        final byte[] payload = body.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) baseUri.resolve(ACTION_PATH).toURL()
                .openConnection(Proxy.NO_PROXY);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(WRITE_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/plain");
            conn.setRequestProperty("Connection", "close");
            conn.setDoOutput(true);
            // Fixed-length streaming sends Content-Length and avoids buffering the whole body.
            conn.setFixedLengthStreamingMode(payload.length);
            try (final var out = conn.getOutputStream()) {
                out.write(payload);
            }
            final int status = conn.getResponseCode();
            // getErrorStream may return null when the server sent no body, hence the "" fallback.
            final var stream = status >= 200 && status < 300
                ? conn.getInputStream()
                : conn.getErrorStream();
            final var responseBody = stream == null ? "" : readBody(stream);
            // A 2xx status alone is not enough: success also requires "OK<br>" in the body. Either
            // way, failures are only logged, never thrown.
            if (status >= 200 && status < 300 && responseBody.contains("OK<br>")) {
                LOGGER.info("Added {} to the ACC server list", addressForLog::redacted);
            } else {
                LOGGER.warn(
                    "Adding {} to the ACC server list failed: HTTP {} body={}",
                    addressForLog::redacted,
                    () -> status,
                    () -> summarise(responseBody));
            }
        } catch (final IOException e) {
            LOGGER.warn("Adding {} to the ACC server list failed: {}", addressForLog::redacted, e::getMessage);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Renders the access-config form body — package-private for tests. The server
     * list is followed by an empty line before its closing marker.
     */
    static String buildConfigBody(
        final boolean accessToRemote,
        final boolean broadcastSearch,
        final List<String> serverList
    ) {

        final var body = new StringBuilder();
        body.append("config\n");
        body.append("accesstoremote=").append(accessToRemote ? "1" : "0").append('\n');
        body.append("broadcastsearch=").append(broadcastSearch ? "1" : "0").append('\n');
        body.append("serverlist\n");
        for (final var entry : serverList) {
            body.append(entry).append('\n');
        }
        // This empty line before "/serverlist" is part of the form format the ACC expects.
        body.append('\n');
        body.append("/serverlist\n");
        body.append("/config\n");
        return body.toString();
    }

    private static String readBody(
        final InputStream stream
    ) throws IOException {

        try (final var reader = new BufferedReader(
            new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            final var sb = new StringBuilder();
            final char[] buf = new char[2048];
            // read returns -1 only at end of stream. A zero-length read just loops again.
            for (int n; (n = reader.read(buf)) >= 0; ) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        }
    }

    /**
     * Whitespace-collapsed, size-capped form of an HTTP response body for a single
     * log line.
     */
    private static String summarise(
        final String body
    ) {

        if (body == null) {
            return "<null>";
        }
        final var compact = body.replaceAll("\\s+", " ").trim();
        // Output is capped at 200 characters plus "...", keeping a large error page to one log
        // line.
        return compact.length() > 200 ? compact.substring(0, 200) + "..." : compact;
    }

    private static List<String> parseServerList(
        final String html
    ) {

        final List<String> result = new ArrayList<>();
        // \R splits on any line-break style, and blank lines are dropped. An empty textarea
        // therefore gives an empty list, not a list with one empty entry.
        for (final var line : findField(html, SERVERLIST_PATTERN).group(1).split("\\R")) {
            final var trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    private static boolean parseChecked(
        final String html,
        final Pattern inputById
    ) {

        // The substring "checked" anywhere in the matched input tag counts as checked. An
        // unchecked box is a tag without it.
        return findField(html, inputById).group().contains("checked");
    }

    private static Matcher findField(
        final String html,
        final Pattern pattern
    ) {

        final var m = pattern.matcher(html);
        if (!m.find()) {
            // This exception is caught by readCurrentConfig, which aborts the registration.
            throw new IllegalStateException("ACC page has no remote access form");
        }
        return m;
    }

    /**
     * Parsed remote-access settings of an ACC page.
     */
    record AccRemoteConfig(
        /** "Allow Access to Remote Licenses". */
        boolean accessToRemote,
        /** "Broadcast Search for Remote Licenses". */
        boolean broadcastSearch,
        /** One entry per non-blank line, trimmed. */
        List<String> serverList
    ) {}
}
