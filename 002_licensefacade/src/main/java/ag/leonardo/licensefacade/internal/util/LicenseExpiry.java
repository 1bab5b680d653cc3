package ag.leonardo.licensefacade.internal.util;

import ag.leonardo.licensefacade.api.model.Feature;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Optional;

/**
 * The end of a licence.
 *
 * @param end  the instant the licence ends.
 */
public record LicenseExpiry(Instant end) {

    /** The expiry of {@code feature}, empty for a perpetual licence. */
    public static Optional<LicenseExpiry> of(final Feature feature) {
        return feature.getExpiry().map(LicenseExpiry::new);
    }

    /** Whether the end lies after {@code now} and no later than {@code now} plus {@code window}. */
    public boolean fallsWithin(final Duration window, final Instant now) {
        // An end exactly at now is excluded, and one exactly at now plus window is included. An
        // end that has already passed never falls within.
        return end.isAfter(now) && !end.isAfter(now.plus(window));
    }

    /** The end date in {@code zone}. */
    public LocalDate on(final ZoneId zone) {
        // The date depends on the zone. An end shortly after midnight UTC is still the previous
        // day in a zone west of UTC.
        return LocalDate.ofInstant(end, zone);
    }
}
