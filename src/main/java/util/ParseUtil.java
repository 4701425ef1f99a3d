package util;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

import json.JsonList;
import json.JsonLists;

/**
 * Conversions between JSON values, arrays and URIs.
 */
public final class ParseUtil {

    private ParseUtil() {
    }

    /**
     * The strings of the list in order; entries that are not strings are skipped.
     */
    @NonNull
    public static String[] toStringArray(@NonNull JsonList list) {
        // Sized for the case where every entry is a string, then trimmed to the strings found; for
        // example ["a", 1, "b"] gives {"a", "b"}.
        String[] values = new String[list.length()];
        int count = 0;
        for (int i = 0; i < list.length(); i++) {
            String value = list.getString(i, null);
            if (value != null) {
                values[count++] = value;
            }
        }
        return Arrays.copyOf(values, count);
    }

    @NonNull
    public static JsonList toJsonList(@NonNull String[] values) {
        JsonList list = JsonLists.build();
        for (String value : values) {
            list.addString(value);
        }
        return list;
    }

    @NonNull
    public static double[] toDoubleArray(@NonNull List<Double> values) {
        double[] array = new double[values.size()];
        for (int i = 0; i < array.length; i++) {
            // Unboxes each entry; a null element throws NullPointerException.
            array[i] = values.get(i);
        }
        return array;
    }

    /**
     * A URI is valid when it has a scheme and a host, so Uri.EMPTY is not.
     */
    public static boolean isUriValid(@Nullable Uri uri) {
        // Needs both a non-empty scheme and a non-empty host. For example "mailto:a@b" has no
        // host, and "/path" has no scheme, so both are invalid.
        return uri != null && !StringUtil.isNullOrEmpty(uri.getScheme()) && !StringUtil.isNullOrEmpty(uri.getHost());
    }

    /**
     * Parses the text as a URI, or returns the fallback when it is empty or not a valid URI.
     */
    @Nullable
    public static Uri parseUri(@Nullable String text, @Nullable Uri fallback) {
        if (StringUtil.isNullOrEmpty(text)) {
            return fallback;
        }
        // Uri.parse does not throw on malformed text, so validity is checked here instead.
        Uri uri = Uri.parse(text);
        return isUriValid(uri) ? uri : fallback;
    }

    /**
     * The first value unless it is null, else the second.
     */
    @Nullable
    public static <T> T coalesce(@Nullable T first, @Nullable T second) {
        return first != null ? first : second;
    }

    /**
     * The value if it is a string, else the fallback.
     */
    @Nullable
    public static String optString(@Nullable Object value, @Nullable String fallback) {
        // Anything that is not a String, including null or a number, gives the fallback; toString
        // is not used.
        return value instanceof String ? (String) value : fallback;
    }
}
