package fcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.selvedex.api.SelveDexFacade;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.push.PushManager;
import io.selvedex.sdk.push.PushNotificationRunnable;

/**
 * Shows a notification for a push data bundle (the message's data map, with the payload under "abx:gf:fcm"),
 * without the receiver's checks: the app asked for it.
 */
public class BundlePushNotification {

    /**
     * All work happens in the constructor: creating the object is what asks for the notification.
     */
    public BundlePushNotification(Context context, Bundle bundle) {
        PushManager manager = SelveDexFacade.sdkManager;
        // Without the manager set by init nothing is shown; only a warning is logged.
        if (manager == null) {
            AbxLog.w("notification asked for before SelveDexFacade.init", true);
            return;
        }
        // The bundle's entries become the extras of an intent with the FCM receive action.
        Intent intent = new Intent("com.google.android.fcm.intent.RECEIVE");
        intent.putExtras(bundle);
        // Runs on the receiver's shared notifier, not the calling thread; the application context
        // avoids holding the caller's context.
        PushBroadcastReceiver.NOTIFIER.execute(new PushNotificationRunnable(manager, context.getApplicationContext(), intent));
    }
}
