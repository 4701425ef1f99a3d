/*
 * Holds two consent flags taken from an init config's GDPR settings; the package-private
 * constructor leaves InitResults.create as the way to make one, and both values are fixed once
 * built.
 */
package init;

import androidx.annotation.AnyThread;

/**
 * The result of an init: the consent state of its config.
 */
@AnyThread
public final class InitResult {

    private final boolean consentGdprEnabled;
    private final boolean consentGdprApplies;

    InitResult(boolean consentGdprEnabled, boolean consentGdprApplies) {
        this.consentGdprEnabled = consentGdprEnabled;
        this.consentGdprApplies = consentGdprApplies;
    }

    public boolean isConsentGdprEnabled() {
        return consentGdprEnabled;
    }

    public boolean isConsentGdprApplies() {
        return consentGdprApplies;
    }
}
