package ag.leonardo.licensefacade.internal.util;

import ag.leonardo.commons.config.ConfigLoader;
import ag.leonardo.commons.config.Configuration;
import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.model.StartupWarning;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Recognizes that a user has dismissed a StartupWarning.
 *
 * A dismissal is remembered in the user state file under the property
 * licenseManager.startupWarning.KIND.dismissed. The value is the
 * StartupWarning#token() the user chose to ignore, so a dismissed warning
 * becomes visible again as soon as its token changes.
 */
public final class StartupWarningSuppression {

	static final String KEY_PREFIX = "licenseManager.startupWarning.";

	private static final Logger LOGGER = LogManager.getLogger(StartupWarningSuppression.class);

	private static final String DISMISSED = ".dismissed";

	private final Configuration state;
	private final Configuration dismissals;

	public StartupWarningSuppression(final Configuration state, final Configuration productConfiguration) {
		this.state = state;
		// Dismissals are looked up in the product configuration combined with the user state.
		this.dismissals = productConfiguration.appendTo(state);
	}

	public static StartupWarningSuppression of(final ServiceConfiguration config) {
		return new StartupWarningSuppression(
				ConfigLoader.from(config.getUserStateFile()), config.getConfigLoader().getConfiguration());
	}

	/**
	 * Returns <code>true</code> when the warning should be shown, i.e. it has
	 * not been dismissed with its current token. A dismissal recorded in the
	 * user state under an outdated token is removed and the state is saved.
	 */
	public boolean shows(final StartupWarning warning) {
		final String key = key(warning);
		// Must run before the lookup: a stale token in the state is removed and saved first, so an
		// outdated dismissal does not linger beside the current one.
		dropOutdatedDismissal(key, warning.token());
		// Shown unless some dismissal value equals the current token; a missing or
		// blank-after-trim value leaves the warning shown.
		return dismissal(dismissals, key).filter(warning.token()::equals).isEmpty();
	}

	/**
	 * Records the warning's current token as dismissed and saves the state if it changed.
	 */
	public void recordDismissal(final StartupWarning warning) {
		// Only saves when set reports a change, so dismissing twice with the same token does not
		// write the file again.
		if (state.set(key(warning), warning.token())) {
			save();
		}
	}

	private void dropOutdatedDismissal(final String key, final String token) {
		// Only a present value that differs from the current token counts as outdated; a matching
		// value or a missing one leaves the state untouched.
		if (dismissal(state, key).filter(Predicate.not(token::equals)).isPresent()) {
			state.remove(key);
			save();
		}
	}

	private void save() {
		try {
			state.save();
		} catch (final IOException | RuntimeException e) {
			// Save failures are only logged; the remembered choice then
			// does not survive a restart.
			LOGGER.warn(() -> "Could not save the dismissed startup warnings", e);
		}
	}

	private static Optional<String> dismissal(final Configuration configuration, final String key) {
		// fromFileOnly and trim mean surrounding whitespace in the stored token is ignored when
		// comparing.
		return configuration.resolve(key).fromFileOnly().trim().asString();
	}

	private static String key(final StartupWarning warning) {
		// The enum name is used verbatim, so renaming a kind orphans its stored dismissals.
		return KEY_PREFIX + warning.kind().name() + DISMISSED;
	}
}
