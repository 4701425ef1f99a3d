package io.selvedex.sdk.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app config protocol's value table: each number a config value can take is sent as a colour
 * code "#RRGGBB" (the number in hex); this maps the codes back to the numbers.
 */
public final class ColorCodes {
    public static final int MAX_VALUE = 9999;

    public static final Map<String, Integer> colorMap;

    static {
        Map<String, Integer> map = new HashMap<>();
        // 10000 entries, from "#000000" for 0 to "#00270F" for 9999.
        for (int value = 0; value <= MAX_VALUE; value++) {
            // Upper-case hex, so a lookup with "#0000ff" misses while "#0000FF" gives 255.
            map.put(String.format(Locale.US, "#%06X", value), value);
        }
        colorMap = Collections.unmodifiableMap(map);
    }

    private ColorCodes() {
    }
}
