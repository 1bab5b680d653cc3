/*
 * Does a host application's part at its start: builds the ServiceConfiguration from system
 * properties, shows the startup warnings over its window, registers the licence server at the
 * local License Manager and prints the ini diagnosis. README.md gives the command.
 */

import ag.leonardo.commons.config.ConfigLoader;
import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.model.Feature;
import ag.leonardo.licensefacade.internal.StartupWarningNotifier;
import ag.leonardo.licensefacade.internal.util.AccIdentityRegistration;
import ag.leonardo.licensefacade.internal.util.HaspIniManager;
import ag.leonardo.licensefacade.internal.util.LicenseServerAddress;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * Runs the startup steps in the order a host application would call them after its window appears.
 */
public final class LicenseFacadeExample {

    public static void main(final String[] args) {
        final String productName = System.getProperty("productName", "Vertigo");
        final String address = System.getProperty("licenseServerAddress", "licenses.example.com:1947");
        final ServiceConfiguration config = new ServiceConfiguration(
            productName,
            System.getProperty("emsServerUrl"),
            System.getProperty("accessibility", "local"),
            address,
            ConfigLoader.fetchLeonardoConfigInstance(),
            Path.of(System.getProperty("userStateFile", "user-state.properties")));
        // The date is read in ISO form (yyyy-MM-dd); the default of ten days ahead lies inside the
        // 40-day default window, so a fresh state file gets the expiry warning.
        final LocalDate expiryDate = LocalDate.parse(System.getProperty("expiryDate", LocalDate.now().plusDays(10).toString()));
        // Expiry is the start of that day in the system zone; false means no detached lease, which
        // would suppress the warning.
        final Feature feature = new Feature(expiryDate.atStartOfDay(ZoneId.systemDefault()).toInstant(), false);

        final JFrame frame = new JFrame(productName);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setSize(480, 320);
        // The frame is shown first so the warnings have a visible owner window.
        frame.setVisible(true);

        StartupWarningNotifier.of(config, () -> feature).showTo(frame);
        // A malformed address makes `parse` throw `IllegalArgumentException`, ending `main` before
        // the ini diagnosis.
        AccIdentityRegistration.registerIfNeeded(config, LicenseServerAddress.parse(address));
        // The address is parsed again here; the diagnosis result is printed through its
        // `toString`.
        System.out.println("ini diagnosis: " + HaspIniManager.diagnoseAndFix(config, LicenseServerAddress.parse(address)));
    }
}
