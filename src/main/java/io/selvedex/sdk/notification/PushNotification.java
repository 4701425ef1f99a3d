package io.selvedex.sdk.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.selvedex.sdk.alert.AlertJsonUtils;
import io.selvedex.sdk.pushstore.TimelinePushEventStore;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain push notification: the title and body of the alert chosen for the device language, with the priority,
 * visibility and LED colour set for pushes. Building it records the push in the store.
 */
public class PushNotification {

    public final int id;
    public final Notification.Builder builder;
    /** The chosen alert: title, body, big_text_title, big_text_body, summary_text, img. */
    protected final JSONObject alert;

    public PushNotification(Context context, Intent intent, TimelinePushEventStore store) {
        JSONObject payload = readPayload(intent);
        // The intent must carry extras, or this throws. Only a cloud message gets an alert chosen
        // for the device language; a local push uses its payload as is.
        alert = intent.getExtras().containsKey("abx:gf:fcm")
                ? AlertJsonUtils.getAlertJson(CommonUtils.getLanguage(context), payload.optJSONObject("custom_alert"), payload)
                : payload;
        // A missing notification_id gives 0.
        id = payload.optInt("notification_id");
        // An app with no icon set reports 0, so the platform default icon is used.
        int icon = context.getApplicationInfo().icon;
        builder = new Notification.Builder(context, store.getChannelId(context))
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon)
                .setContentTitle(alert.optString("title"))
                .setContentText(alert.optString("body"))
                .setAutoCancel(true)
                .setPriority(store.getPriority())
                .setVisibility(store.getVisibility());
        // The push is recorded when the notification is built, before anything posts it.
        store.recordPushEvent(id, payload);
    }

    /**
     * The push payload of an intent: the JSON in extra "abx:gf:fcm" of a cloud message, else the extras themselves
     * (a local push). Empty when the JSON does not parse.
     */
    public static JSONObject readPayload(Intent intent) {
        Bundle extras = intent.getExtras();
        try {
            if (extras.containsKey("abx:gf:fcm")) {
                // A missing string throws NullPointerException, which the RuntimeException catch
                // turns into an empty object.
                return new JSONObject(extras.getString("abx:gf:fcm"));
            }
            JSONObject json = new JSONObject();
            for (String key : extras.keySet()) {
                json.put(key, JSONObject.wrap(extras.get(key)));
            }
            return json;
        } catch (JSONException | RuntimeException e) {
            return new JSONObject();
        }
    }

    /** The value of an alert key, or the fallback when the key is missing or empty. */
    protected String text(String key, String fallback) {
        String value = alert.optString(key);
        // optString returns "" for a missing key, so a missing key and an empty value both give
        // the fallback.
        return CommonUtils.isNullOrEmpty(value) ? fallback : value;
    }
}
