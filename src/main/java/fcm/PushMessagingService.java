/*
 * Passes incoming cloud messages and refreshed tokens to the SDK's PushManager once
 * SelveDexFacade.init has set it; before that, each one is logged as a warning and dropped, with
 * nothing kept for later.
 */
package fcm;

import app.selvedex.api.SelveDexFacade;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.push.PushManager;

/** The cloud messaging service: hands each message and each new token to the SDK's PushManager. */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        PushManager manager = started("message");
        if (manager != null) {
            manager.forwardRemoteMessage(this, message);
        }
    }

    @Override
    public void onNewToken(String token) {
        PushManager manager = started("token");
        if (manager != null) {
            manager.setRegistrationId(token);
        }
    }

    /**
     * Reads SelveDexFacade.sdkManager once for the warning and again for the return; a null result
     * tells the caller to skip its work.
     */
    private static PushManager started(String received) {
        if (SelveDexFacade.sdkManager == null) {
            AbxLog.w(received + " received before SelveDexFacade.init", true);
        }
        return SelveDexFacade.sdkManager;
    }
}
