package ag.leonardo.licensefacade.internal.config;

import ag.leonardo.commons.config.ConfigLoader;

/**
 * Holds the product's configuration, read from {@code leonardo.properties}.
 */
public enum ConfigContainer {
    INSTANCE;

    /**
     * Loaded once, when INSTANCE is first used, and shared by every caller of config().
     */
    private final ConfigLoader config = ConfigLoader.fetchLeonardoConfigInstance();

    /** The product's configuration loader for {@code leonardo.properties}. */
    public ConfigLoader config() {
        return config;
    }
}
