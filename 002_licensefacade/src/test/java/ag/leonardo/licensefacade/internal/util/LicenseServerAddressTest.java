/*
 * Checks the parsing rules of `LicenseServerAddress`. An optional http(s) or sentinel scheme is
 * stripped, surrounding spaces are trimmed, the host is lower-cased, and path, query or fragment
 * are rejected. Credentials stay verbatim in `normalized` but become *** in `redacted`.
 * `sameServerAs` compares against a list entry, filling in the default port 1947.
 */
package ag.leonardo.licensefacade.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LicenseServerAddressTest {

    @Test
    void schemeIsOptionalAndRestricted() {
        // The scheme is dropped, the host lower-cased and the port kept.
        assertEquals("licenses.example.com:1947", LicenseServerAddress.parse("https://Licenses.Example.com:1947").normalized());
        assertEquals("licenses.example.com", LicenseServerAddress.parse(" licenses.example.com ").normalized());
        assertThrows(IllegalArgumentException.class, () -> LicenseServerAddress.parse("ftp://licenses.example.com"));
    }

    @Test
    void credentialsAreKeptLiterallyAndRedacted() {
        // The password holds an @, so the user info ends at the last @.
        final LicenseServerAddress address = LicenseServerAddress.parse("sentinel://user:p@ss@Host:1947");

        assertEquals("user:p@ss", address.userInfo());
        // Only the host is lower-cased; the credentials keep their case.
        assertEquals("user:p@ss@host:1947", address.normalized());
        assertEquals("***@host:1947", address.redacted());
        assertFalse(address.isPlainRemote());
        // Empty credentials before @ are rejected.
        assertThrows(IllegalArgumentException.class, () -> LicenseServerAddress.parse("@host"));
    }

    @Test
    void ipv6LoopbackIsRecognised() {
        final LicenseServerAddress address = LicenseServerAddress.parse("[::1]:1947");

        // The host comes back without brackets; the normalized form restores them so the port
        // stays separable.
        assertEquals("::1", address.host());
        assertEquals("[::1]:1947", address.normalized());
        assertTrue(address.isLoopback());
    }

    @Test
    void pathQueryAndFragmentAreRejected() {
        // Even a single trailing slash counts as a path.
        for (final String raw : new String[] {"host:1947/", "host/licenses", "host?x=1", "host#top"}) {
            assertThrows(IllegalArgumentException.class, () -> LicenseServerAddress.parse(raw), raw);
        }
    }

    @Test
    void sameServerUsesTheDefaultPort() {
        final LicenseServerAddress address = LicenseServerAddress.parse("licenses.example.com");

        assertTrue(address.sameServerAs("LICENSES.example.com:1947"));
        assertFalse(address.sameServerAs("licenses.example.com:1948"));
        // An entry with credentials is a different identity, even on the same host and default
        // port.
        assertFalse(address.sameServerAs("u:p@licenses.example.com"));
        assertFalse(address.sameServerAs("licenses.example.com/x"));
    }
}
