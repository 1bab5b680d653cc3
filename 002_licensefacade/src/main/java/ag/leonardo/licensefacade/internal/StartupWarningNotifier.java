package ag.leonardo.licensefacade.internal;

import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.model.Feature;
import ag.leonardo.licensefacade.api.model.StartupWarning;
import ag.leonardo.licensefacade.internal.service.ems.api.factory.ApiFactory;
import ag.leonardo.licensefacade.internal.ui.dialogs.StartupWarningDialog;
import ag.leonardo.licensefacade.internal.util.LicenseServerAddress;
import ag.leonardo.licensefacade.internal.util.StartupWarningSuppression;

import java.awt.Component;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Workflow for notifying the end user of anything potentially important on startup.
 *
 * <p>Detection is blocking but runs off the UI thread; the warning dialog is shown
 * on the UI thread.</p>
 *
 * @see StartupWarning for the dialog contents.
 */
public final class StartupWarningNotifier {

    /**
     * Detection failures are only logged here; they never reach the user.
     */
    private static final Logger LOGGER = LogManager.getLogger(StartupWarningNotifier.class);

    private final Supplier<List<StartupWarning>> pending;
    private final StartupWarningSuppression suppression;
    private final WarningDialog dialog;

    /**
     * @param pending       detects the pending warnings; may block.
     * @param suppression   persists the per-warning "Don't show again" acknowledgements.
     * @param dialog        presents the warnings to a parent.
     */
    StartupWarningNotifier(
        final Supplier<List<StartupWarning>> pending,
        final StartupWarningSuppression suppression,
        final WarningDialog dialog
    ) {
        this.pending = pending;
        this.suppression = suppression;
        this.dialog = dialog;
    }

    /**
     * Creates a notifier wired to the given configuration and identification feature.
     *
     * @param config                   service configuration.
     * @param identificationFeature    Sentinel identification feature.
     */
    public static StartupWarningNotifier of(
        final ServiceConfiguration config,
        final Supplier<Feature> identificationFeature
    ) {
        return new StartupWarningNotifier(
            () -> detect(config, identificationFeature.get()),
            StartupWarningSuppression.of(config),
            StartupWarningDialog::show);
    }

    /**
     * Detects any pending warning and presents it to {@code owner}.
     *
     * <p>Detection blocks and runs off the UI thread; the dialog shows on the UI
     * thread. Nothing is shown when all pending warnings are suppressed.</p>
     *
     * @param owner  the parent component.
     */
    public void showTo(final Component owner) {
        // supplyAsync runs the blocking detection on the common fork-join pool, never on the UI
        // thread. exceptionally() catches failures from detection and from scheduling. It does not
        // catch failures inside present(), which runs later on the UI thread.
        CompletableFuture
            .supplyAsync(this.pending)
            .thenAccept(warnings -> SwingUtilities.invokeLater(() -> present(owner, warnings)))
            .exceptionally(failure -> {
                LOGGER.warn("Could not determine the startup warnings", failure);
                return null;
            });
    }

    /**
     * Filters the given warnings through the suppression state and, if any remain,
     * presents the dialog to {@code owner} and records the suppressed warnings.
     *
     * @param owner     the parent component.
     * @param warnings  the detected warnings.
     */
    void present(
        final Component owner,
        final List<StartupWarning> warnings
    ) {
        // If every warning is suppressed, the dialog is not opened at all.
        final var unsuppressed = warnings.stream().filter(this.suppression::shows).toList();
        if (unsuppressed.isEmpty()) {
            return;
        }
        // Only warnings ticked "Don't show again" are recorded. Shown but unticked warnings stay
        // eligible for the next startup.
        this.dialog.show(owner, unsuppressed).forEach(this.suppression::recordDismissal);
    }

    /**
     * Detects the warnings from a pre-derived Sentinel feature.
     */
    static List<StartupWarning> detect(
        final ServiceConfiguration config,
        final Feature feature
    ) {
        // The expiry warning comes before the unreachable warning, and this order is passed on to
        // the dialog. The time is taken at detection, not when the dialog opens.
        return Stream.concat(
            StartupWarnings.expiring(feature, config.getProductName(), Instant.now()).stream(),
            unreachable(config).stream()).toList();
    }

    /**
     * Probes the licensing service when a service URL is configured and the local
     * License Manager holds the protection key.
     */
    static Optional<StartupWarning> unreachable(
        final ServiceConfiguration config
    ) {
        final String url = config.getEmsServerUrl();
        // A null or blank URL means there is nothing to probe. The protection key check is
        // evaluated only when a URL exists.
        if (url == null || url.isBlank() || !holdsProtectionKey(config)) {
            return Optional.empty();
        }
        // A new client is created on every detection, and nothing here closes it.
        final var client = ApiFactory.createLicensingServiceClient(config);
        // isReachable is called synchronously during detection and may block. That is acceptable
        // only because detection runs off the UI thread.
        return StartupWarnings.licensingServiceUnreachable(client::isReachable, client::serviceUrl);
    }

    /**
     * Whether the local License Manager holds the protection key for this app:
     * always outside network mode, and in network mode only when the license server
     * address points at this machine.
     */
    private static boolean holdsProtectionKey(
        final ServiceConfiguration config
    ) {
        // Any accessibility value other than "network" counts as local, compared
        // case-insensitively. A null value also counts as local, because equalsIgnoreCase(null)
        // returns false.
        return !"network".equalsIgnoreCase(config.getAccessibility())
            || LicenseServerAddress.parse(config.getLicenseServerAddress()).isLoopback();
    }

    /** Presents warnings in the dialog; the test seam. */
    @FunctionalInterface
    interface WarningDialog {

        /**
         * @return the warnings whose "Don't show again" was ticked on dismissal.
         */
        Set<StartupWarning> show(Component owner, List<StartupWarning> warnings);
    }
}
