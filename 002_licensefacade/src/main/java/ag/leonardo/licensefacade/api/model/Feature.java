package ag.leonardo.licensefacade.api.model;

import java.time.Instant;
import java.util.Optional;

/**
 * The licence feature that the host application read from the licensing runtime.
 */
public final class Feature {

    /**
     * A null expiry means a perpetual licence, and getExpiry wraps it so callers never see the
     * null.
     */
    private final Instant expiry;
    private final boolean detachedLease;

    /**
     * @param expiry         when the licence ends; {@code null} for a perpetual licence.
     * @param detachedLease  whether the licence is a lease detached from a network server.
     */
    public Feature(final Instant expiry, final boolean detachedLease) {
        this.expiry = expiry;
        this.detachedLease = detachedLease;
    }

    /** When the licence ends, empty for a perpetual licence. */
    public Optional<Instant> getExpiry() {
        return Optional.ofNullable(expiry);
    }

    public boolean isDetachedLease() {
        return detachedLease;
    }
}
