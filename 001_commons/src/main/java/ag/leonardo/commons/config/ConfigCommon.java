package ag.leonardo.commons.config;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Helpers shared by the configuration classes.
 */
public final class ConfigCommon {

    /**
     * Keys whose values are secrets, e.g. {@code ftp.password}.
     */
    private static final Pattern SECRET_KEY = Pattern.compile("(?i).*(password|secret|token|credential).*");

    /**
     * The mask has a fixed length, so a masked value reveals neither the secret nor its length.
     */
    private static final String MASK = "********";

    private ConfigCommon() {
    }

    /**
     * The value of a property as it may be logged.
     *
     * @param entry the property
     * @return the value, masked when its key names a secret
     */
    public static String safelyLogItem(final Map.Entry<Object, Object> entry) {
        // String.valueOf turns a null key or value into the text "null" rather than throwing.
        return safelyLogItem(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
    }

    /**
     * The value of a property as it may be logged.
     *
     * @param key the property key
     * @param value the property value
     * @return the value, masked when the key names a secret
     */
    public static String safelyLogItem(final String key, final String value) {
        // The match is case-insensitive and may sit anywhere in the key, so "db.Password.hint" is
        // masked too. A null key is never masked.
        return key != null && SECRET_KEY.matcher(key).matches() ? MASK : value;
    }
}
