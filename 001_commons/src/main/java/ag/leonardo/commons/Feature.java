package ag.leonardo.commons;

import ag.leonardo.commons.config.ConfigLoader;

/**
 * Represents a feature toggle that can be enabled or disabled based on a configuration property.
 * <p>
 * This class encapsulates the logic for checking if a certain feature should be active,
 * based on a property value that may come from a system property, an environment variable
 * or a configuration file.
 * <p>
 * The feature's state is determined by consulting the provided {@link ConfigLoader} instance
 * for the specified property name. If the property is not found, a default value is used.
 * <p>
 * Instances of this class are typically immutable after construction.
 */
public class Feature {

    /**
     * The loader is consulted on every isActive() call rather than once at construction, so the
     * toggle follows configuration reloads.
     */
    private final ConfigLoader configLoader;
    private final String propertyName;
    private final Boolean defaultValue;

    /**
     * Constructs a new {@code Feature} instance.
     *
     * @param configLoader an option provider to fetch feature activation status such as a {@link ConfigLoader} instance.
     * @param propertyName the name of the property used to determine the feature's activation status
     *                     (e.g., "feature.service.similarity.enabled").
     * @param defaultValue the default activation status of the feature to be used if the property
     *                     is not found by the {@link ConfigLoader#resolve(String)} method call.
     */
    public Feature(final ConfigLoader configLoader, final String propertyName, final Boolean defaultValue) {
        this.configLoader = configLoader;
        this.propertyName = propertyName;
        this.defaultValue = defaultValue;
    }

    /**
     * Checks if this feature is currently active.
     * <p>
     * This method queries the configured option provider ({@link ConfigLoader#resolve(String)})
     * for the value of the property named by this feature's {@code propertyName}.
     * If the value is present, it's parsed as a boolean. If the property is absent,
     * the {@code defaultValue} is returned.
     *
     * @return {@code true} if the feature is active, {@code false} otherwise.
     */
    public boolean isActive() {
        // Only the outcome of asBoolean() decides: any present value other than "true" (ignoring
        // case) parses to false rather than falling back. The default applies only when the key is
        // absent everywhere. A null defaultValue would make orElse yield null, and unboxing it to
        // boolean throws NullPointerException.
        return configLoader.resolve(propertyName).asBoolean().orElse(defaultValue);
    }

    /**
     * Checks if this feature is currently inactive.
     * <p>
     * This is a convenience method that returns the logical negation of {@link #isActive()}.
     *
     * @return {@code true} if the feature is not active, {@code false} otherwise.
     */
    public boolean isInactive() {
        // Resolves the property again on each call, so a value changed by ConfigLoader.reload() or
        // a new system property shows up here without building a new Feature.
        return !isActive();
    }

}
