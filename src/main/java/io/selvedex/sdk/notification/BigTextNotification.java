/*
 * Adds a big-text style to the superclass's notification. big_text_title and big_text_body replace
 * the plain title and body when they are set, and the summary is summary_text, or null when it is
 * missing or empty.
 */
package io.selvedex.sdk.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.pushstore.TimelinePushEventStore;

/** A push notification that expands to the alert's big text. */
public class BigTextNotification extends PushNotification {

    public BigTextNotification(Context context, Intent intent, TimelinePushEventStore store) {
        super(context, intent, store);
        builder.setStyle(new Notification.BigTextStyle()
                .setBigContentTitle(text("big_text_title", alert.optString("title")))
                .bigText(text("big_text_body", alert.optString("body")))
                .setSummaryText(text("summary_text", null)));
    }
}
