package ag.leonardo.licensefacade.api;

import ag.leonardo.commons.config.ConfigLoader;

import java.nio.file.Path;

/**
 * The settings that the host application hands the license facade.
 */
public class ServiceConfiguration {

    /**
     * All fields are stored as given without null checks, and emsServerUrl in particular may be
     * null.
     */
    private final String productName;
    private final String emsServerUrl;
    private final String accessibility;
    private final String licenseServerAddress;
    private final ConfigLoader configLoader;
    private final Path userStateFile;

    /**
     * @param productName           the application name shown in messages.
     * @param emsServerUrl          the licensing service URL; may be {@code null} when none is used.
     * @param accessibility         "network" for a network licence, anything else for a local one.
     * @param licenseServerAddress  the licence server address as configured, e.g. {@code host:1947}.
     * @param configLoader          the product's configuration, read for feature flags and dismissals.
     * @param userStateFile         the per-user state file where dismissed warnings are remembered.
     */
    public ServiceConfiguration(
        final String productName,
        final String emsServerUrl,
        final String accessibility,
        final String licenseServerAddress,
        final ConfigLoader configLoader,
        final Path userStateFile
    ) {
        this.productName = productName;
        this.emsServerUrl = emsServerUrl;
        this.accessibility = accessibility;
        this.licenseServerAddress = licenseServerAddress;
        this.configLoader = configLoader;
        this.userStateFile = userStateFile;
    }

    public String getProductName() {
        return productName;
    }

    public String getEmsServerUrl() {
        return emsServerUrl;
    }

    public String getAccessibility() {
        return accessibility;
    }

    public String getLicenseServerAddress() {
        return licenseServerAddress;
    }

    public ConfigLoader getConfigLoader() {
        return configLoader;
    }

    public Path getUserStateFile() {
        return userStateFile;
    }

    /**
     * Whether the application runs on Windows, from the {@code os.name} system property.
     */
    public boolean isWindows() {
        // An absent os.name counts as not Windows. The check is case-sensitive and reads the
        // property on every call, so a later change to it changes the answer.
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
