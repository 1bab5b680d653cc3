package ag.leonardo.licensefacade.internal;

import ag.leonardo.licensefacade.api.model.Feature;
import ag.leonardo.licensefacade.api.model.StartupWarning;
import ag.leonardo.licensefacade.api.util.LicenseServiceMessages;
import ag.leonardo.licensefacade.internal.config.ConfigContainer;
import ag.leonardo.licensefacade.internal.util.LicenseExpiry;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Decides which startup warnings should be shown for a given licensing state.
 *
 * <p>These cover things the end user may need to take care of: whether the licensing
 * service is reachable, and whether the licence expires soon.</p>
 */
public final class StartupWarnings {

    /** Configuration property overriding the default expiry warning window, in days. */
    static final String EXPIRY_WINDOW_DAYS_PROPERTY = "leonardo.licenseExpiryWarningDays";

    /** Expiry warning window used when no positive override is configured. */
    static final int DEFAULT_EXPIRY_WINDOW_DAYS = 40;

    /** Locale-aware date format. */
    private static final DateTimeFormatter EXPIRY_DATE =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);

    private StartupWarnings() {}

    /**
     * Builds an expiry warning for the given feature, if any.
     *
     * <p>A feature without an expiry never warns. A feature whose expiry lies beyond
     * the configured window is healthy.</p>
     *
     * @param feature      the current Sentinel feature.
     * @param productName  the application name presented in the message.
     * @param now          the current time; the window is measured from here.
     */
    public static Optional<StartupWarning> expiring(
        final Feature feature,
        final String productName,
        final Instant now
    ) {

        // The window is re-read from configuration on every call, so a changed override applies
        // without a restart.
        return expiring(feature, productName, now, configuredWindow());
    }

    /**
     * Exposes {@link #expiring(Feature,String,Instant)} with an explicit window.
     */
    static Optional<StartupWarning> expiring(
        final Feature feature,
        final String productName,
        final Instant now,
        final Duration window
    ) {
        // A null feature yields no warning.
        return Optional.ofNullable(feature)
            // Detached leases never produce an expiry warning.
            .filter(Predicate.not(Feature::isDetachedLease))
            .flatMap(LicenseExpiry::of)
            .filter(expiry -> expiry.fallsWithin(window, now))
            .map(expiry -> expiring(expiry, productName, ZoneId.systemDefault()));
    }

    /**
     * Builds a warning when the licensing service cannot be reached, if any.
     *
     * <p>A reachable service never warns.</p>
     *
     * @param reachable   whether the licensing service responds.
     * @param serviceUrl  the probed service base URL, shown in the message.
     */
    public static Optional<StartupWarning> licensingServiceUnreachable(
        final BooleanSupplier reachable,
        final Supplier<String> serviceUrl
    ) {

        // serviceUrl is consulted only when the service is unreachable.
        return reachable.getAsBoolean()
            ? Optional.empty()
            : Optional.of(unreachable(serviceUrl.get()));
    }

    /** Reads the optional override, falling back to the default window. */
    static Duration configuredWindow() {

        // A missing, non-integer, zero or negative override falls back to 40 days. For example, 14
        // gives a 14-day window, while 0 or -5 gives 40.
        return Duration.ofDays(ConfigContainer.INSTANCE.config()
            .resolve(EXPIRY_WINDOW_DAYS_PROPERTY)
            .asInt()
            .filter(days -> days > 0)
            .orElse(DEFAULT_EXPIRY_WINDOW_DAYS));
    }

    /** Builds the warning for an unreachable licensing service. */
    private static StartupWarning unreachable(
        final String serviceUrl
    ) {

        return new StartupWarning(
            StartupWarning.Kind.LICENSING_SERVICE_UNREACHABLE,
            serviceUrl,
            LicenseServiceMessages.format("license.startup.licensingServiceUnreachable", serviceUrl));
    }

    /** Builds the expiry warning, formatting the end date in the localized date format. */
    private static StartupWarning expiring(
        final LicenseExpiry expiry,
        final String productName,
        final ZoneId zone
    ) {

        final String date = EXPIRY_DATE.format(expiry.on(zone));
        return new StartupWarning(
            StartupWarning.Kind.LICENSE_EXPIRING,
            date,
            LicenseServiceMessages.format("license.startup.expiring", productName, date));
    }
}
