package ag.leonardo.licensefacade.internal.util;

import java.util.List;
import java.util.Set;

/**
 * A strictly validated sentinel:// server address.
 *
 * The scheme is optional (bare host[:port] maps to sentinel://), the optional user info
 * is taken literally, and everything else after the host is rejected instead of being
 * silently reinterpreted.
 *
 * Instances are immutable.
 */
public final class LicenseServerAddress {

	private static final String PARSE_SCHEME = "sentinel://";

	private static final List<String> ALLOWED_INPUT_SCHEMES = List.of("https", "sentinel");

	/**
	 * Host prefix and domain suffix that identify an ACC-hosted Sentinel server.
	 */
	static final String ACC_HOSTED_SENTINEL_TENANT_PREFIX = "leonardo";

	static final String ACC_HOSTED_SENTINEL_DOMAIN_SUFFIX = ".sentinelcloud.com";

	private static final Set<String> LOOPBACK_HOSTS = Set.of("localhost", "127.0.0.1", "::1");

	private final String userInfo;
	private final String host;
	private final int port;
	private final String normalized;

	private LicenseServerAddress(final String userInfo, final String host, final int port, final String normalized) {
		this.userInfo = userInfo;
		this.host = host;
		this.port = port;
		this.normalized = normalized;
	}

	/**
	 * Parses an address entry. The scheme is optional; bare host[:port] entries are
	 * treated as sentinel://. Only https and sentinel are accepted as input schemes.
	 * The user info is taken literally. Everything after the host - path, query,
	 * fragment - is rejected instead of being silently treated as part of the address.
	 */
	public static LicenseServerAddress parse(final String raw) {
		if (raw == null || raw.isBlank()) {
			throw new IllegalArgumentException("License server address must not be blank");
		}
		if (raw.indexOf('\n') >= 0 || raw.indexOf('\r') >= 0) {
			throw new IllegalArgumentException("License server address must not contain line breaks");
		}

		String remainder = raw.trim();
		final int schemeEnd = remainder.indexOf("://");
		if (schemeEnd >= 0) {
			// The input scheme is only validated and then dropped.
			final String scheme = remainder.substring(0, schemeEnd).toLowerCase(java.util.Locale.ROOT);
			if (!ALLOWED_INPUT_SCHEMES.contains(scheme)) {
				throw new IllegalArgumentException("Unsupported scheme in license server address");
			}
			remainder = remainder.substring(schemeEnd + 3);
		}
		if (remainder.isBlank()) {
			throw new IllegalArgumentException("License server address must not be blank after scheme");
		}

		// The last '@' splits user info from host, so an '@' inside the credential stays in the
		// user info: "a@b@host" gives user info "a@b" and host "host".
		final int atIdx = remainder.lastIndexOf('@');
		final String userInfo = atIdx >= 0 ? remainder.substring(0, atIdx) : null;
		final String hostPart = atIdx >= 0 ? remainder.substring(atIdx + 1) : remainder;
		if (hostPart.isBlank()) {
			throw new IllegalArgumentException("License server address contains no host");
		}
		// An @ with nothing before it is an empty credential, not absent userInfo.
		if (userInfo != null && userInfo.isBlank()) {
			throw new IllegalArgumentException("License server address contains empty credentials");
		}

		try {
			// Only the host part is handed to URI, under a fixed scheme, so the user info never
			// reaches the URI parser and cannot be reinterpreted by it.
			final java.net.URI uri = new java.net.URI(PARSE_SCHEME + hostPart);
			final String host = uri.getHost();
			if (host == null || host.isBlank()) {
				throw new IllegalArgumentException("Cannot parse host from license server address");
			}
			// An empty path is allowed, so "host:1947" passes, while "host:1947/" or "host?x" is
			// rejected.
			if (uri.getPath() != null && !uri.getPath().isEmpty()
					|| uri.getQuery() != null
					|| uri.getFragment() != null) {
				throw new IllegalArgumentException("License server address must not contain path, query or fragment");
			}

			// URI.getHost() keeps the brackets of an IPv6 literal, so they are stripped here;
			// LOOPBACK_HOSTS can then match "::1" and host() stays bare.
			final boolean bracketed = host.startsWith("[") && host.endsWith("]");
			final String bareHost = bracketed ? host.substring(1, host.length() - 1) : host;
			final String lowerHost = bareHost.toLowerCase(java.util.Locale.ROOT);
			// The parsed port is -1 when absent and is stored as-is, so "h" and "h:1947" keep
			// different normalized forms even though sameServerAs treats them as equal.
			final String normalized = buildNormalized(userInfo, lowerHost, uri.getPort(), bracketed);
			return new LicenseServerAddress(userInfo, lowerHost, uri.getPort(), normalized);
		} catch (final java.net.URISyntaxException e) {
			throw new IllegalArgumentException("Malformed license server address host", e);
		}
	}

	private static String buildNormalized(final String userInfo, final String host,
			final int port, final boolean bracketed) {
		final StringBuilder sb = new StringBuilder();
		if (userInfo != null) {
			sb.append(userInfo).append('@');
		}
		// Re-bracket IPv6 addresses.
		if (bracketed) {
			sb.append('[').append(host).append(']');
		} else {
			sb.append(host);
		}
		if (port != -1) {
			sb.append(':').append(port);
		}
		return sb.toString();
	}

	public boolean hasCredentials() {
		return userInfo != null;
	}

	/**
	 * Whether this is a credentialed address of an ACC-hosted Sentinel server.
	 */
	public boolean isAccHostedSentinel() {
		if (!hasCredentials()) {
			return false;
		}
		// The host is already lower-cased by parse; lowering again keeps the check
		// case-insensitive. A credentialed "leonardo-x.sentinelcloud.com" matches.
		final String lower = host.toLowerCase(java.util.Locale.ROOT);
		return lower.startsWith(ACC_HOSTED_SENTINEL_TENANT_PREFIX)
				&& lower.endsWith(ACC_HOSTED_SENTINEL_DOMAIN_SUFFIX);
	}

	/**
	 * Whether the host is a loopback host.
	 */
	public boolean isLoopback() {
		// Exact string match on the lower-cased bare host, so other 127.x addresses are not
		// treated as loopback.
		return LOOPBACK_HOSTS.contains(host);
	}

	/**
	 * No user info and not a loopback host.
	 */
	public boolean isPlainRemote() {
		return !hasCredentials() && !isLoopback();
	}

	/**
	 * Whether this entry contacts the same server as the parsed entry: same host, same
	 * effective port and the same literal user info. An unparsable entry never matches.
	 */
	public boolean sameServerAs(final String entry) {
		try {
			// Re-parsing the entry applies the same normalization to both sides, so host case and
			// brackets do not affect the comparison.
			final LicenseServerAddress other = parse(entry);
			return host.equals(other.host) && effectivePort() == other.effectivePort()
					&& java.util.Objects.equals(userInfo, other.userInfo);
		} catch (final IllegalArgumentException e) {
			return false;
		}
	}

	// An absent port (-1) counts as port 1947.
	private int effectivePort() {
		// Example: "h" and "h:1947" compare equal here, while "h:1948" does not.
		return port == -1 ? 1947 : port;
	}

	/** Bare, lower-cased host without brackets. */
	public String host() {
		return host;
	}

	/** Port, or -1 when absent. */
	public int port() {
		return port;
	}

	public String userInfo() {
		return userInfo;
	}

	/** Host and port with any user info replaced by ***. */
	public String redacted() {
		// The user info is never included, so this value can go into logs and toString without
		// exposing the credential.
		final String hostPart = port == -1 ? host : host + ":" + port;
		return hasCredentials() ? "***@" + hostPart : hostPart;
	}

	/**
	 * Canonical form with the lower-cased host; the user info keeps its original case.
	 */
	public String normalized() {
		return normalized;
	}

	@Override
	public String toString() {
		return redacted();
	}
}
