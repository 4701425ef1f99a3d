/*
 * Stateless helpers shared across the SDK: null and empty checks, conversions between JSONObject,
 * Map and Bundle, tagging values as "type:value" strings, key truncation, list splitting, and
 * time, locale, class-presence and UUID helpers. No method keeps state between calls, and each
 * call to the time formatter builds its own SimpleDateFormat, which is not thread-safe, so nothing
 * mutable is shared.
 */
package io.selvedex.sdk.utils;

import android.content.Context;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommonUtils {

    /** How parseValueWithDataType marks a value's type: PREFIX writes "type:value" strings. */
    public enum FixType {
        PREFIX
    }

    private CommonUtils() {
    }

    public static boolean isNull(Object o) {
        return o == null;
    }

    public static boolean notNull(Object o) {
        return o != null;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrEmpty(JSONObject o) {
        return o == null || o.length() == 0;
    }

    public static boolean isNullOrEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isNullOrEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /** The value with its data type in front: "string:a", "long:1", "double:1.5", "boolean:true". */
    private static Object withDataType(Object value) {
        // Null and JSONObject.NULL pass through untagged, so a JSON null stays a JSON null.
        if (value == null || value == JSONObject.NULL) {
            return value;
        }
        String type;
        if (value instanceof String) {
            type = "string";
        } else if (value instanceof Boolean) {
            type = "boolean";
        } else if (value instanceof Float || value instanceof Double) {
            type = "double";
        } else if (value instanceof Number) {
            type = "long";
        } else {
            // Nested objects, arrays and other types are returned unchanged, not tagged.
            return value;
        }
        return type + ":" + value;
    }

    /**
     * Builds a new object and leaves the input untouched; a null input gives an empty object.
     * FixType has only PREFIX, the format withDataType writes.
     */
    public static JSONObject parseValueWithDataType(JSONObject json, FixType fixType) {
        JSONObject out = new JSONObject();
        if (json == null) {
            return out;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                out.put(key, withDataType(json.opt(key)));
            } catch (JSONException ignore) {
                // a null key cannot occur in a JSONObject
            }
        }
        return out;
    }

    /**
     * Works like the JSON form but returns a new HashMap, so the input's iteration order is not
     * kept.
     */
    public static Map<String, Object> parseValueWithDataType(Map<String, Object> map, FixType fixType) {
        Map<String, Object> out = new HashMap<>();
        if (map != null) {
            for (Map.Entry<String, Object> e : map.entrySet()) {
                out.put(e.getKey(), withDataType(e.getValue()));
            }
        }
        return out;
    }

    /**
     * Values are copied as opt returns them: a JSON null arrives as JSONObject.NULL, and nested
     * values stay JSONObject or JSONArray rather than Map or List.
     */
    public static Map<String, Object> getMapFromJSONObject(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }

    public static JSONObject getJSONObjectFromMap(Map<String, Object> map) {
        JSONObject json = new JSONObject();
        if (map != null) {
            for (Map.Entry<String, Object> e : map.entrySet()) {
                try {
                    // An entry with a null value is left out, because put with a null value
                    // removes the key.
                    json.put(e.getKey(), e.getValue());
                } catch (JSONException ignore) {
                    // null keys are skipped
                }
            }
        }
        return json;
    }

    /** Keeps at most maxKeys entries of the object. */
    public static JSONObject truncate(JSONObject json, int maxKeys) {
        JSONObject out = new JSONObject();
        if (json == null) {
            return out;
        }
        Iterator<String> keys = json.keys();
        // The loop stops once out holds maxKeys entries, so the surviving keys are the first ones
        // in the JSONObject's iteration order, e.g. 5 keys with maxKeys 3 keep the first three. A
        // maxKeys of 0 or less gives an empty object.
        while (keys.hasNext() && out.length() < maxKeys) {
            String key = keys.next();
            try {
                out.put(key, json.opt(key));
            } catch (JSONException ignore) {
                // cannot occur for keys of a JSONObject
            }
        }
        return out;
    }

    /**
     * size must be above zero. Each part is copied out of a subList, so later changes to the input
     * don't reach the parts. The last part holds the remainder, e.g. 7 items with size 3 give
     * parts of 3, 3 and 1, and an empty list gives no parts.
     */
    public static <T> List<List<T>> split(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            parts.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        }
        return parts;
    }

    /**
     * map must not be null; a null value is stored as a null string in the Bundle.
     */
    public static Bundle convertToBundle(Map<String, String> map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> e : map.entrySet()) {
            bundle.putString(e.getKey(), e.getValue());
        }
        return bundle;
    }

    /** The locale of the app, such as "ko_KR". */
    public static String getLanguage(Context context) {
        // The first entry of the resource configuration's locale list, which is the top preferred
        // locale. getLocales needs API 24. A locale with no country prints only its language, e.g.
        // "en".
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.toString();
    }

    public static boolean hasClass(String className) {
        try {
            // forName also initializes the class. LinkageError covers a class that is present but
            // fails to link or initialize, and such a class is reported as absent.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Formats the given epoch milliseconds, not the current time, in UTC as year-month-day, a
     * literal T, the time with milliseconds, and a literal Z.
     */
    public static String getCurrentUTCInDBFormat(long timeMillis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timeMillis));
    }

    public static String randomUUIDWithCurrentTime(long timeMillis) {
        UUID random = UUID.randomUUID();
        // The time fills the high 64 bits and random bits fill the low 64. Ids made from
        // increasing non-negative times therefore sort in time order by their leading hex digits.
        return new UUID(timeMillis, random.getLeastSignificantBits()).toString();
    }

    public static String convertNullStringToNull(String s) {
        // Only the exact lowercase text "null" becomes null; other case variants are returned as
        // they are.
        return "null".equals(s) ? null : s;
    }
}
