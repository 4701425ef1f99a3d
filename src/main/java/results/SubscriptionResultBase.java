/*
 * Shared code, message and status parsing for subscription results.
 */
package results;

import io.selvedex.sdk.domain.model.SubscriptionStatus;

public class SubscriptionResultBase extends StatusBase {

    public int resultCode;

    public String resultMsg;

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    /**
     * Matching is case-sensitive: Subscribed and Unsubscribed map to their states, and anything
     * else, an empty string included, gives UNDEFINED; a null argument throws NullPointerException
     * from the switch.
     */
    public SubscriptionStatus.Type parseStatus(String status) {
        switch (status) {
            case "Subscribed":
                return SubscriptionStatus.Type.SUBSCRIBED;
            case "Unsubscribed":
                return SubscriptionStatus.Type.UNSUBSCRIBED;
            default:
                return SubscriptionStatus.Type.UNDEFINED;
        }
    }

    public boolean isSuccess() {
        return resultCode == 2000;
    }
}
