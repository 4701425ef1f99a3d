/*
 * Prepares attribute maps and commerce data for the SDK's events. Keys are trimmed and checked
 * against a fixed character set, values are filtered to text, numbers and booleans, and the entry
 * count is capped through CommonUtils.truncate. Products become JSON objects, and a commerce page
 * object merges the event's parameters with a product array under "abx:items". Dropped entries are
 * reported as AbxLog warnings, not as exceptions.
 */
package io.selvedex.sdk.utils;

import app.selvedex.api.SelveDexFacade;

import io.selvedex.sdk.component.AbxLog;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Checks of attribute and property keys and values, and the JSON of commerce products. */
public final class AttributeUtils {
    /**
     * At least one character is required, so an empty key fails; spaces, '-' and '.' fail too,
     * e.g. "item_id" passes and "item id" fails.
     */
    private static final Pattern KEY = Pattern.compile("[A-Za-z0-9_:]+");

    private AttributeUtils() {
    }

    public static String normalizeKey(String key) {
        // Only trims and does not validate; isValidKey checks the result.
        return key == null ? null : key.trim();
    }

    /** Letters, digits, '_' and ':' only. */
    public static boolean isValidKey(String key) {
        return key != null && KEY.matcher(key).matches();
    }

    /** Keeps the entries whose value is text, a number or a boolean. */
    public static JSONObject filterValues(JSONObject attributes) {
        // A new object is returned, and the input is not changed.
        JSONObject out = new JSONObject();
        Iterator<String> keys = attributes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = attributes.opt(key);
            // JSONObject.NULL, nested objects and arrays fail this test and are dropped with a
            // warning, e.g. {"a":1,"b":[2]} gives {"a":1}.
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                try {
                    out.put(key, value);
                } catch (JSONException ignore) {
                    // numbers were valid in the source object
                }
            } else {
                AbxLog.w("attribute " + key + " dropped: not text, number or boolean", true);
            }
        }
        return out;
    }

    /** Keeps at most max entries, and logs for the caller when some are dropped. */
    public static JSONObject limitKeys(JSONObject attributes, String callerId, int max) {
        // Only a count above max is logged. Truncation runs either way, and at exactly max entries
        // everything is kept.
        if (attributes.length() > max) {
            AbxLog.w(callerId + ": more than " + max + " attributes, the rest are dropped", true);
        }
        return CommonUtils.truncate(attributes, max);
    }

    /**
     * A JSONException from any put leaves the method, so no partial array is returned. Org.json's
     * put removes a key when the value is null, so a getter returning null drops its key. Currency
     * is the exception: it is written as JSON null and so is always present.
     */
    public static JSONArray toProductsJson(List<SelveDexFacade.CommerceProduct> products) throws JSONException {
        JSONArray array = new JSONArray();
        for (SelveDexFacade.CommerceProduct product : products) {
            JSONObject json = new JSONObject()
                    .put("product_id", product.getProductId())
                    .put("product_name", product.getProductName())
                    .put("price", product.getPrice())
                    .put("quantity", product.getQuantity())
                    .put("discount", product.getDiscountPrice())
                    .put("delivery_charge", product.extraCost)
                    .put("currency", product.getCurrency() == null ? JSONObject.NULL : product.getCurrency().toString())
                    .put("attributes", product.getAttributes());
            // categories is always written, as an empty array when the product has none.
            JSONArray categories = new JSONArray();
            if (product.getCategories() != null) {
                for (String category : product.getCategories().categories) {
                    categories.put(category);
                }
            }
            json.put("categories", categories);
            array.put(json);
        }
        return array;
    }

    /** One page of a commerce event: the event's parameters with the page's products. */
    public static JSONObject toCommerceJson(JSONArray products, JSONObject params) {
        JSONObject json = new JSONObject();
        try {
            // Because parameters are copied first, a parameter named "abx:items" is replaced by
            // the products.
            if (params != null) {
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    json.put(key, params.opt(key));
                }
            }
            json.put("abx:items", products);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
        return json;
    }
}
