package ag.leonardo.licensefacade.api.model;

/**
 * Property keys for the License Manager's feature flags, consumed via
 * {@link ag.leonardo.commons.Feature}.
 */
public class FeatureFlags {

    /**
     * Holds only property key constants, so it is never instantiated.
     */
    private FeatureFlags() {}

    /**
     * Forces the activation dialog to be shown.
     */
    public static final String PROPERTY_LICENSE_MANAGER_ENABLE_FORCE_ACTIVATION_DIALOG = "license-manager.enableForceActivationDialog";

    /**
     * Enables registering the configured remote license server at the local License
     * Manager's ACC. It is enabled by default; the flag allows disabling it.
     */
    public static final String PROPERTY_LICENSE_MANAGER_ENABLE_ACC_REGISTRATION = "license-manager.enableAccRegistration";
}
