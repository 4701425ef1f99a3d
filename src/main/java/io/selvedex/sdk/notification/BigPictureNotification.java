/*
 * Adds a big-picture style to the plain push built by the superclass. It uses the given bitmap and
 * the alert title, with summary_text as the summary, or the alert body when summary_text is
 * missing or empty.
 */
package io.selvedex.sdk.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import io.selvedex.sdk.pushstore.TimelinePushEventStore;

/** A push notification that expands to a picture. */
public class BigPictureNotification extends PushNotification {

    public BigPictureNotification(Context context, Intent intent, TimelinePushEventStore store, Bitmap picture) {
        super(context, intent, store);
        // The superclass constructor must run first, since it creates builder and alert.
        builder.setStyle(new Notification.BigPictureStyle()
                .bigPicture(picture)
                .setBigContentTitle(alert.optString("title"))
                .setSummaryText(text("summary_text", alert.optString("body"))));
    }
}
