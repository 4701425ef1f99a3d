package fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.selvedex.api.SelveDexFacade;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.notification.PushNotification;
import io.selvedex.sdk.push.PushManager;
import io.selvedex.sdk.push.PushNotificationRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives the pushes that PushManager.forwardRemoteMessage hands on. A push is shown only while push is enabled,
 * the SDK runs and it is not do-not-disturb time, and only once per notification id. The notification is built on a
 * worker thread, as a big picture is loaded over the network.
 */
public class PushBroadcastReceiver extends BroadcastReceiver {

    /** Builds and posts the notifications, one at a time. */
    public static final ExecutorService NOTIFIER = Executors.newSingleThreadExecutor();

    /**
     * Both gates run before goAsync, so a refused push returns at once and holds no pending
     * result.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        PushManager manager = SelveDexFacade.sdkManager;
        // Pushes that arrive before init or carry no extras are dropped, not queued.
        if (manager == null || intent.getExtras() == null) {
            AbxLog.w("push received before SelveDexFacade.init, or without data", true);
            return;
        }
        if (!manager.isPushEnabled()) {
            AbxLog.d("push is disabled: push won't be shown.", true);
            return;
        }
        // A payload without notification_id is checked as id 0. The duplicate check runs only when
        // canShowPush allows the push.
        if (!manager.canShowPush() || manager.isDuplicateNotification(PushNotification.readPayload(intent).optInt("notification_id"))) {
            return;
        }
        // Keeps the broadcast alive after onReceive returns, until finish is called on the worker
        // thread.
        final PendingResult pending = goAsync();
        // The application context is passed because the receiver's context must not be kept past
        // onReceive.
        final PushNotificationRunnable runnable = new PushNotificationRunnable(manager, context.getApplicationContext(), intent);
        NOTIFIER.execute(() -> {
            try {
                runnable.run();
            } finally {
                // goAsync can return null, so the result is checked before finish.
                if (pending != null) {
                    // In finally so the broadcast is released even when building the notification
                    // throws.
                    pending.finish();
                }
            }
        });
    }
}
