/*
 * Builds and posts one system notification from a received push intent, with the PushManager owner
 * supplying the push event store. For the two FCM receive actions, it parses a JSON payload from
 * an extra, picks the alert for the device language, and then chooses a big picture, big text or
 * plain notification. For the client push action, it reads a style extra and, for the big picture
 * style, loads the image from a drawable resource or from a URL. Any notification built is posted
 * through NotificationManager under its own id; otherwise only a debug line is logged.
 */
package io.selvedex.sdk.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.pushstore.TimelinePushEventStore;
import io.selvedex.sdk.properties.BigPictureProperties;
import io.selvedex.sdk.notification.BigPictureNotification;
import io.selvedex.sdk.notification.BigTextNotification;
import io.selvedex.sdk.notification.PushNotification;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.alert.AlertImageLoader;
import io.selvedex.sdk.alert.AlertJsonUtils;
import io.selvedex.sdk.download.RemoteBitmapLoader;
import io.selvedex.sdk.image.BitmapLoader;
import io.selvedex.sdk.resource.ResourceType;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationRunnable implements Runnable {

    public final PushManager owner;
    public final Context context;
    public final Intent intent;

    public PushNotificationRunnable(PushManager owner, Context context, Intent intent) {
        this.owner = owner;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Read once from the owner and shared by whichever notification type is built.
        final TimelinePushEventStore pushEventStore = owner.pushEventStore;

        final String action = intent.getAction();
        PushNotification pushNotification = null;
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action) || "com.google.android.fcm.intent.RECEIVE".equals(action)) {
            // The whole payload is one JSON string in this extra, and getExtras is used without a
            // null check, so the intent must carry extras.
            final String rawData = intent.getExtras().getString("abx:gf:fcm");
            // Any exception from parsing or image loading lands in the catch below and leaves
            // pushNotification null, so no notification is shown.
            try {
                final JSONObject pushJson = new JSONObject(rawData);
                JSONObject baseAlertJson = pushJson.optJSONObject("alert");
                JSONObject customAlertJson = pushJson.optJSONObject("custom_alert");
                final String language = CommonUtils.getLanguage(context);
                AbxLog.d("Notification setting default language : " + language, false);
                // The alert is chosen by language from the custom alert and the whole payload,
                // while the base alert is only used for image loading.
                final JSONObject selectedAlertJson = AlertJsonUtils.getAlertJson(language, customAlertJson, pushJson);

                final Bitmap bigPicture = AlertImageLoader.load(context, baseAlertJson, selectedAlertJson);
                // A loaded image takes priority, so a payload with both an image and big text gets
                // a big picture notification.
                if (bigPicture != null) {
                    pushNotification = new BigPictureNotification(context, intent, pushEventStore, bigPicture);
                } else {
                    String bigtext = "";
                    // Big text requires the key to exist, to pass isValidKey and to hold a
                    // non-empty string. For example, big_text_body set to an empty string falls
                    // through to the plain PushNotification.
                    if (selectedAlertJson.has("big_text_body") &&
                            AlertJsonUtils.isValidKey(selectedAlertJson, "big_text_body") &&
                            !CommonUtils.isNullOrEmpty(selectedAlertJson.optString("big_text_body"))) {
                        bigtext = selectedAlertJson.optString("big_text_body");
                    }
                    if (!CommonUtils.isNullOrEmpty(bigtext)) {
                        pushNotification = new BigTextNotification(context, intent, pushEventStore);
                    } else {
                        pushNotification = new PushNotification(context, intent, pushEventStore);
                    }
                }
            } catch (Exception e) {
                AbxLog.w("ERROR::Can't create JSON Object from received data", e, false);
            }
        } else if ("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE".equals(action)) {
            final String pushStyle = intent.getExtras().getString("style");
            // A missing or empty style means no notification is built for this intent.
            if (CommonUtils.isNullOrEmpty(pushStyle)) {
                AbxLog.d("style is empty", false);
            } else {
                Bitmap bigPicture = null;
                if ("BIG_PICTURE_STYLE".equals(pushStyle)) {
                    final String bigPictureJson = intent.getExtras().getString("bigPictureProperties");
                    final BigPictureProperties bigPictureProperties = new BigPictureProperties();
                    try {
                        final BigPictureProperties parsedProperties = bigPictureProperties.setFromJSONObject(new JSONObject(bigPictureJson));
                        final String bigPictureUrl = parsedProperties.getBigPictureUrl();
                        if (CommonUtils.isNullOrEmpty(bigPictureUrl)) {
                            final int resourceId = parsedProperties.getResourceId();
                            // A resource id of 0 means there is no drawable, so only the URL load
                            // below is tried.
                            if (resourceId != 0) {
                                try {
                                    // The drawable is requested at 256 by 256 pixels. An
                                    // IOException is logged and treated as if no image existed,
                                    // which leads to the URL load.
                                    bigPicture = new BitmapLoader(context).load(ResourceType.DRAWABLE.prefix + String.valueOf(resourceId), 256, 256);
                                } catch (IOException e) {
                                    AbxLog.e(e, true);
                                    bigPicture = null;
                                }
                            }
                        }
                        // without a usable drawable the picture is loaded from the url
                        if (!CommonUtils.notNull(bigPicture)) {
                            // The remote image is requested at 1038 by 519 pixels, a 2:1 frame,
                            // with a final argument of 0.
                            bigPicture = new RemoteBitmapLoader(context).load(bigPictureUrl, 1038, 519, 0);
                        }
                    } catch (JSONException e) {
                        // A malformed bigPictureProperties string yields no image, which leads to
                        // a big text notification below.
                        bigPicture = null;
                        AbxLog.e("ERROR :: bigPicturePushProperties parsing is failed", false);
                    }
                }

                // Without an image the result is always big text, whatever the style. For example,
                // BIG_TEXT_STYLE never loads an image and lands here, as does an unrecognized
                // style or a big picture whose load failed.
                if (null == bigPicture) {
                    pushNotification = new BigTextNotification(context, intent, pushEventStore);
                } else {
                    if ("BIG_TEXT_STYLE".equals(pushStyle)) {
                        pushNotification = new BigTextNotification(context, intent, pushEventStore);
                    } else if ("BIG_PICTURE_STYLE".equals(pushStyle)) {
                        pushNotification = new BigPictureNotification(context, intent, pushEventStore, bigPicture);
                    } else {
                        AbxLog.d("Doesn't match with local notification style", false);
                    }
                }
            }
        }

        // pushNotification stays null after parse failures, an empty style or any other action,
        // and in each of these cases nothing is posted.
        if (null == pushNotification) {
            AbxLog.d("pushStyle is null", false);
        } else {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final int id = pushNotification.id;
            // Posting under the notification's own id means a later notify with the same id
            // replaces this one rather than adding a second.
            notificationManager.notify(id, pushNotification.builder.getNotification());
            AbxLog.d("showNotification id: " + id, false);
        }
    }

}
