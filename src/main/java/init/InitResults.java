/*
 * Copies the enabled and applies flags of a GdprConfig into a new InitResult; the class itself
 * cannot be instantiated.
 */
package init;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import app.config.GdprConfig;

/**
 * Builds init results.
 */
@AnyThread
public final class InitResults {

    private InitResults() {
    }

    @NonNull
    public static InitResult create(@NonNull GdprConfig consent) {
        return new InitResult(consent.isGdprEnabled(), consent.isGdprApplies());
    }
}
