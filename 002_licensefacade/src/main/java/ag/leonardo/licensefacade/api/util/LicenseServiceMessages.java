package ag.leonardo.licensefacade.api.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The user-facing texts of the license facade, from the {@code messages} resource bundle.
 */
public final class LicenseServiceMessages {

    /**
     * Loaded once when the class loads. A missing bundle makes class initialisation fail.
     */
    private static final ResourceBundle MESSAGES =
        ResourceBundle.getBundle("ag.leonardo.licensefacade.messages");

    private LicenseServiceMessages() {}

    /**
     * Formats the message of {@code key} with {@link MessageFormat}.
     *
     * @param key   the message key.
     * @param args  the values of the message's placeholders.
     */
    public static String format(final String key, final Object... args) {
        // MessageFormat treats single quotes as escapes, so a literal apostrophe must be written
        // ''. A missing key throws MissingResourceException.
        return MessageFormat.format(MESSAGES.getString(key), args);
    }
}
