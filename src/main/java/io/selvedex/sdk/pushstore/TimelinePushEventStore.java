package io.selvedex.sdk.pushstore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.AppComponent;
import io.selvedex.sdk.push.PushManager;
import io.selvedex.sdk.settings.SettingKey;

import org.json.JSONObject;

/**
 * The push settings and history: the notification channel, priority, visibility and LED colour that pushes are
 * shown with, and the record of each push shown (kept in the local store and written to the action history).
 */
public class TimelinePushEventStore {

    static final String DEFAULT_CHANNEL_ID = "selvedex_push";

    public final PushManager owner;
    public final PushEventLocalStore localStore;

    public TimelinePushEventStore(PushManager owner, PushEventLocalStore db) {
        this.owner = owner;
        this.localStore = db;
    }

    /**
     * Pushes are shown from now on in the notification channel with this id and name, with the LED in the colour.
     */
    public void setLedColor(String channelId, String channelName, int color) {
        localStore.saveLedColor(channelId, channelName, color);
    }

    /** Creates the channel for pushes, the LED colour's if one was set, and returns its id. */
    public String getChannelId(Context context) {
        // With no colour set, pushes use the channel "selvedex_push" named "Push".
        String id = localStore.preferences.getString(PushEventLocalStore.LED_CHANNEL_ID, DEFAULT_CHANNEL_ID);
        // Android keeps the light settings of a channel that already exists, so a new colour takes
        // effect only under a new channel id.
        NotificationChannel channel = new NotificationChannel(id,
                localStore.preferences.getString(PushEventLocalStore.LED_CHANNEL_NAME, "Push"),
                NotificationManager.IMPORTANCE_DEFAULT);
        // Lights are turned on only when a colour was saved, so the 0 fallback below is never
        // read.
        if (localStore.preferences.contains(PushEventLocalStore.LED_COLOR)) {
            channel.enableLights(true);
            channel.setLightColor(localStore.preferences.getInt(PushEventLocalStore.LED_COLOR, 0));
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        return id;
    }

    /** The priority set by PushManager.setPushProperties, default Notification.PRIORITY_DEFAULT. */
    public int getPriority() {
        // The setting is stored as a long and narrowed back to the int that notifications take.
        return (int) owner.getDataRegistry().getLong(SettingKey.LONG_PUSH_DB_PRIORITY, Notification.PRIORITY_DEFAULT);
    }

    /** The lock-screen visibility set by PushManager.setPushProperties, default Notification.VISIBILITY_PRIVATE. */
    public int getVisibility() {
        return (int) owner.getDataRegistry().getLong(SettingKey.LONG_PUSH_DB_VISIBILITY, Notification.VISIBILITY_PRIVATE);
    }

    /** Records a push shown: in the local store, and as a PUSH_ANDROID entry of the action history. */
    public void recordPushEvent(int notificationId, JSONObject payload) {
        try {
            // The local entry is written first, so a failing history save still leaves it
            // recorded. Any failure is logged and never thrown to the caller.
            localStore.addPushEvent(notificationId, System.currentTimeMillis());
            ((AppComponent) owner.sdkComponent).repository.savePushActionHistoryAsync(payload.toString());
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }
}
