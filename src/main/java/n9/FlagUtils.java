package n9;

import androidx.annotation.NonNull;

/**
 * Flags that tell whether an optional library is on the class path.
 */
public final class FlagUtils {

    private FlagUtils() {
    }

    /**
     * True when the class named by the key can be loaded.
     */
    public static boolean isEnabled(@NonNull String key) {
        try {
            // Also initializes the class, so its static initializer runs on the first check.
            Class.forName(key);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
