package ag.leonardo.licensefacade.api.model;

/**
 * A warning shown to the end user on startup.
 *
 * @param kind     what the warning is about.
 * @param token    what a dismissal remembers: the formatted expiry date, or the service URL.
 * @param message  the text shown to the user.
 */
public record StartupWarning(Kind kind, String token, String message) {

    /** The kinds of startup warning. */
    public enum Kind {
        /**
         * Warnings with the same kind, token and message are equal, so the dialog treats them as
         * one.
         */
        LICENSE_EXPIRING,
        LICENSING_SERVICE_UNREACHABLE
    }
}
