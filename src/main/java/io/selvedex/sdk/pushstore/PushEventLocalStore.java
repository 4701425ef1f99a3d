/*
 * Stores each shown push as an entry of one JSON array string under a single SharedPreferences
 * key, and the LED channel id, name and colour as separate keys in the same private file.
 * TimelinePushEventStore reads those LED keys straight through the package-visible preferences
 * field.
 */
package io.selvedex.sdk.pushstore;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push database on the device: the pushes shown ({eventId, notification_time} entries, oldest first) and the
 * notification channel that carries the LED colour.
 */
public class PushEventLocalStore {

    private static final String PUSH_EVENTS = "push_events";
    static final String LED_CHANNEL_ID = "led_channel_id";
    static final String LED_CHANNEL_NAME = "led_channel_name";
    static final String LED_COLOR = "led_color";

    final SharedPreferences preferences;

    public PushEventLocalStore(Context context) {
        preferences = context.getSharedPreferences("selvedex_push_events", Context.MODE_PRIVATE);
    }

    public JSONArray loadPushEventArray() throws JSONException {
        // A missing key yields "[]", so a fresh install loads an empty array; a stored string that
        // is not valid JSON throws JSONException.
        return new JSONArray(preferences.getString(PUSH_EVENTS, "[]"));
    }

    /**
     * Synchronized so two adds on this store cannot read the same array and lose one entry; the
     * whole array is rewritten each time, and apply() writes to disk asynchronously.
     */
    public synchronized void addPushEvent(int eventId, long notificationTime) throws JSONException {
        JSONArray events = loadPushEventArray();
        events.put(new JSONObject().put("eventId", eventId).put("notification_time", notificationTime));
        preferences.edit().putString(PUSH_EVENTS, events.toString()).apply();
    }

    /**
     * All three values go in one edit, so they are stored together.
     */
    public void saveLedColor(String channelId, String channelName, int color) {
        preferences.edit().putString(LED_CHANNEL_ID, channelId).putString(LED_CHANNEL_NAME, channelName)
                .putInt(LED_COLOR, color).apply();
    }
}
