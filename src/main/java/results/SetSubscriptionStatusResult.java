/*
 * Result of a subscription status update; one constructor takes known codes, the other reads
 * result_code and result_msg from a JSON response body.
 */
package results;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data.NullSafeJsonObject;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;

public class SetSubscriptionStatusResult extends SubscriptionResultBase {

    public SetSubscriptionStatusResult(int statusCode, int resultCode) {
        this.statusCode = statusCode;
        this.resultCode = resultCode;
    }

    @Override
    public String toString() {
        return "SetSubscriptionStatusResult{" +
                "statusCode=" + statusCode +
                ", result_code=" + resultCode +
                ", result_msg='" + resultMsg + '\'' +
                '}';
    }

    public SetSubscriptionStatusResult(int statusCode, String response) {
        this.statusCode = statusCode;
        // Returning here keeps resultCode at 0 and resultMsg null, so isSuccess reports failure
        // for a null or empty body.
        if (CommonUtils.isNullOrEmpty(response)) return;

        try {
            NullSafeJsonObject jsonResponse = new NullSafeJsonObject(response);
            resultCode = jsonResponse.optInt("result_code");
            resultMsg = jsonResponse.optString("result_msg");
        } catch (JSONException e) {
            AbxLog.w(e, false);
        }
    }
}
