/*
 * Checks that the remote config model reads an init response into typed sections and writes it
 * back as the same JSON. Each test builds a RemoteConfig through RemoteConfigImpl.defaults or
 * fromBundle, reads its typed getters, and compares toBundle output through canon. canon turns
 * both sides into plain maps so that key order and integer-versus-double spelling do not count as
 * differences. Malformed input is expected to leave a whole section, or a single value, at its
 * default instead of failing.
 */
package app.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import json.Json;
import json.JsonMap;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigBundleTest {

    /** An init response with a value other than the default for every key of every section. */
    private static final String INIT_RESPONSE = "{"
            + "\"attribution\":{\"enabled\":false,\"wait\":5.5},"
            + "\"config\":{\"staleness\":60,\"init_token\":\"tok\"},"
            + "\"deeplinks\":{\"allow_deferred\":false,\"timeout_minimum\":1,\"timeout_maximum\":9,"
            + "  \"deferred_prefetch\":{\"match\":true,\"detail\":\"d\",\"deeplink\":{\"destination\":\"app://x\"}}},"
            + "\"general\":{\"sdk_disabled\":true,\"servertime\":1700000000,\"app_id_override\":\"a2\",\"device_id_override\":\"d2\"},"
            + "\"huawei_referrer\":{\"enabled\":false,\"retries\":4,\"retry_wait\":2,\"timeout\":7},"
            + "\"install\":{\"resend_id\":\"r1\",\"updates_enabled\":false},"
            + "\"install_referrer\":{\"enabled\":false,\"retries\":5,\"retry_wait\":3,\"timeout\":8},"
            + "\"instant_apps\":{\"install_deeplink_wait\":4,\"install_deeplink_clicks_kill\":false},"
            + "\"networking\":{\"tracking_wait\":2,\"seconds_per_request\":0.5,\"retry_waterfall\":[1,2.5],\"urls\":{"
            + "  \"init\":\"http://h/init\",\"install\":\"http://h/install\",\"get_attribution\":\"http://h/attr\","
            + "  \"update\":\"http://h/update\",\"identityLink\":\"http://h/link\",\"smartlink\":\"http://h/smartlink\","
            + "  \"push_token_add\":\"http://h/pta\",\"push_token_remove\":\"http://h/ptr\",\"session\":\"http://h/session\","
            + "  \"session_begin\":\"http://h/begin\",\"session_end\":\"http://h/end\",\"event\":\"http://h/event\","
            + "  \"event_by_name\":{\"buy\":\"http://h/buy\"}}},"
            + "\"privacy\":{\"profiles\":[{\"name\":\"p1\"}],\"allow_custom_ids\":[\"c\"],\"deny_datapoints\":[\"d\"],"
            + "  \"deny_event_names\":[\"e\"],\"allow_event_names\":[\"f\"],\"allow_event_names_enabled\":true,"
            + "  \"deny_identity_links\":[\"g\"],\"intelligent_consent\":{\"gdpr_enabled\":true,\"gdpr_applies\":true}},"
            + "\"push_notifications\":{\"enabled\":true,\"resend_id\":\"p\"},"
            + "\"samsung_referrer\":{\"enabled\":false,\"retries\":2,\"retry_wait\":4,\"timeout\":6},"
            + "\"sessions\":{\"enabled\":false,\"minimum\":10,\"window\":20},"
            + "\"meta_referrer\":{\"enabled\":false,\"sources\":[\"x\"],\"app_id\":\"m\"}}";

    @Test
    public void defaultsAreOfflineSafeAndRoundTrip() {
        // With no response at all, every URL getter returns Uri.EMPTY and the retry waterfall is
        // 7, 30, 300 and 1800 seconds, given in milliseconds.
        RemoteConfig config = RemoteConfigImpl.defaults();
        assertEquals(Uri.EMPTY, config.getNetworking().getUrls().getInit());
        assertEquals(Uri.EMPTY, config.getNetworking().getUrls().getSmartlink());
        assertArrayEquals(new long[]{7000, 30000, 300000, 1800000}, config.getNetworking().getRetryWaterfallMillis());
        assertTrue(config.getAttribution().isEnabled());
        assertEquals(3000, config.getAttribution().getWaitMillis());
        assertEquals(250, config.getDeeplinks().getTimeoutMinimumMillis());
        assertNull(config.getDeeplinks().getDeferredPrefetch());
        assertFalse(config.getGeneral().isSdkDisabled());
        assertArrayEquals(new String[]{"facebook", "instagram"}, config.getMetaReferrer().getSources());
        // The first comparison checks that the defaults survive a toBundle/fromBundle round trip.
        // The second checks that an empty JsonMap from Json.build() reads back as the defaults, so
        // an absent section is treated the same as a default one.
        assertEquals(canon(config.toBundle()), canon(RemoteConfigImpl.fromBundle(config.toBundle()).toBundle()));
        assertEquals(canon(config.toBundle()), canon(RemoteConfigImpl.fromBundle(Json.build()).toBundle()));
    }

    @Test
    public void initResponseGivesBackEverySection() throws Exception {
        JsonMap response = Json.parse(INIT_RESPONSE);
        RemoteConfig config = RemoteConfigImpl.fromBundle(response);
        // Both sides go through canon, so an integer 60 in the response still equals a 60.0 the
        // config may write back, whatever the key order.
        assertEquals(canon(response), canon(config.toBundle()));

        assertFalse(config.getAttribution().isEnabled());
        // Getters ending in Millis convert seconds from the response: wait 5.5 gives 5500,
        // seconds_per_request 0.5 gives 500, and retry_waterfall [1, 2.5] gives {1000, 2500}.
        assertEquals(5500, config.getAttribution().getWaitMillis());
        assertEquals(Uri.parse("http://h/smartlink"), config.getNetworking().getUrls().getSmartlink());
        // The response key session_begin is read by getSessionStart, so getter names do not always
        // match the JSON keys.
        assertEquals(Uri.parse("http://h/begin"), config.getNetworking().getUrls().getSessionStart());
        assertEquals("http://h/buy", config.getNetworking().getUrls().getEventByName().getString("buy", null));
        assertArrayEquals(new long[]{1000, 2500}, config.getNetworking().getRetryWaterfallMillis());
        assertEquals(500, config.getNetworking().getSecondsPerRequestMillis());
        assertEquals(9000, config.getDeeplinks().getTimeoutMaximumMillis());
        assertEquals("app://x", config.getDeeplinks().getDeferredPrefetch().getDeeplink().getString("destination", null));
        assertTrue(config.getPrivacy().getIntelligentConsent().isGdprApplies());
        assertEquals("p1", config.getPrivacy().getProfiles().get(0).toJson().getString("name", null));
        assertEquals(5, config.getInstallReferrer().getRetries());
        assertEquals(20000, config.getSessions().getWindowMillis());
        assertTrue(config.getGeneral().isSdkDisabled());
    }

    @Test
    public void malformedSectionsFallBackToDefaults() throws Exception {
        // Here privacy is a number and networking an array where objects are expected. In
        // sessions, enabled and window are strings but minimum is valid. deferred_prefetch is a
        // string, and retries is not a number.
        JsonMap response = Json.parse("{\"privacy\":5,\"networking\":[1,2],"
                + "\"sessions\":{\"enabled\":\"no\",\"window\":\"ten\",\"minimum\":12},"
                + "\"deeplinks\":{\"deferred_prefetch\":\"x\"},"
                + "\"install_referrer\":{\"retries\":\"many\"}}");
        RemoteConfig config = RemoteConfigImpl.fromBundle(response);
        Map<String, Object> defaults = canon(RemoteConfigImpl.defaults().toBundle());
        Map<String, Object> read = canon(config.toBundle());
        // A wrong type anywhere in these four sections is expected to leave the whole section
        // equal to the defaults section.
        assertEquals(defaults.get("privacy"), read.get("privacy"));
        assertEquals(defaults.get("networking"), read.get("networking"));
        assertEquals(defaults.get("deeplinks"), read.get("deeplinks"));
        assertEquals(defaults.get("install_referrer"), read.get("install_referrer"));
        // Sessions fall back per key instead: enabled and window take their defaults (true, 600000
        // ms), while the valid minimum of 12 seconds is kept as 12000.
        assertTrue(config.getSessions().isEnabled());
        assertEquals(600000, config.getSessions().getWindowMillis());
        assertEquals(12000, config.getSessions().getMinimumMillis());

        // A URL string that does not parse as a URL becomes Uri.EMPTY, the default, without
        // affecting the valid event URL beside it.
        JsonMap badUrl = Json.parse("{\"networking\":{\"urls\":{\"init\":\"not a url\",\"event\":\"http://h/e\"}}}");
        UrlSettings urls = RemoteConfigImpl.fromBundle(badUrl).getNetworking().getUrls();
        assertEquals(Uri.EMPTY, urls.getInit());
        assertEquals(Uri.parse("http://h/e"), urls.getEvent());
    }

    /** The map's content, with keys sorted and every number as a double. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> canon(JsonMap map) {
        // The map is round-tripped through its toString into org.json to get plain values. Any
        // parse failure becomes an AssertionError, so the test reports a failure instead of a
        // checked exception.
        try {
            return (Map<String, Object>) canon(new JSONObject(map.toString()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Recurses through nested objects and arrays, keeping array order. Strings, booleans and
     * JSONObject.NULL are returned as they are.
     */
    private static Object canon(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> sorted = new TreeMap<>();
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                sorted.put(key, canon(object.get(key)));
            }
            return sorted;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(canon(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value instanceof Number ? (Object) ((Number) value).doubleValue() : value;
    }
}
