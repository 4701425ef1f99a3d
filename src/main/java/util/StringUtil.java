/*
 * Reports whether a string is null or zero-length; a whitespace-only string counts as non-empty.
 */
package util;

import androidx.annotation.Nullable;

/**
 * String checks.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(@Nullable String value) {
        return value == null || value.isEmpty();
    }
}
