/*
 * Result of a CI profile update, built either from known codes or by reading result_code and
 * result_msg from a JSON response body.
 */
package results;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data.NullSafeJsonObject;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;

public class SetCiProfileResult extends ApiResult {

    public SetCiProfileResult(int statusCode, int resultCode) {
        this.statusCode = statusCode;
        this.resultCode = resultCode;
    }

    @Override
    public String toString() {
        return "SetCiProfileResult{" +
                "statusCode=" + statusCode +
                ", result_code=" + resultCode +
                ", result_msg='" + resultMsg + '\'' +
                '}';
    }

    public SetCiProfileResult(int statusCode, String response) {
        this.statusCode = statusCode;
        // A null or empty body leaves resultCode at 0 and resultMsg null, so isSuccess is false.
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
