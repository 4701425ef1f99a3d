/*
 * Reads a subscription status response into nine consent flags plus the result code and message.
 * The string constructor takes result_code and result_msg from the top level, then the flags from
 * result_data.properties, turning each abx: key into a state through the inherited parseStatus. A
 * flag stays UNDEFINED unless a matching value is parsed, and the getters return whatever state
 * construction left. The int constructor does no parsing and reports only the codes it is given.
 */
package results;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data.NullSafeJsonObject;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionStatusResult extends SubscriptionResultBase {
    /**
     * Every flag starts as UNDEFINED here, which is what its getter returns when no matching
     * property was parsed.
     */
    private SubscriptionStatus.Type informativeFlag = SubscriptionStatus.Type.UNDEFINED;
    private SubscriptionStatus.Type marketingPushFlag = SubscriptionStatus.Type.UNDEFINED;
    private SubscriptionStatus.Type marketingSmsFlag = SubscriptionStatus.Type.UNDEFINED;
    private SubscriptionStatus.Type marketingKakaoFlag = SubscriptionStatus.Type.UNDEFINED;
    private SubscriptionStatus.Type marketingFlag = SubscriptionStatus.Type.UNDEFINED;
    private SubscriptionStatus.Type nightFlag = SubscriptionStatus.Type.UNDEFINED;
    private SubscriptionStatus.Type nightPushFlag = SubscriptionStatus.Type.UNDEFINED;
    private SubscriptionStatus.Type nightSmsFlag = SubscriptionStatus.Type.UNDEFINED;
    private SubscriptionStatus.Type nightKakaoFlag = SubscriptionStatus.Type.UNDEFINED;

    /**
     * Builds a result from known codes without a body; every flag is set to UNDEFINED and
     * resultMsg stays null.
     */
    public SubscriptionStatusResult(int statusCode, int resultCode) {
        this.statusCode = statusCode;
        this.resultCode = resultCode;
        this.informativeFlag = SubscriptionStatus.Type.UNDEFINED;
        this.marketingPushFlag = SubscriptionStatus.Type.UNDEFINED;
        this.marketingSmsFlag = SubscriptionStatus.Type.UNDEFINED;
        this.marketingKakaoFlag = SubscriptionStatus.Type.UNDEFINED;
        this.marketingFlag = SubscriptionStatus.Type.UNDEFINED;
        this.nightFlag = SubscriptionStatus.Type.UNDEFINED;
        this.nightPushFlag = SubscriptionStatus.Type.UNDEFINED;
        this.nightSmsFlag = SubscriptionStatus.Type.UNDEFINED;
        this.nightKakaoFlag = SubscriptionStatus.Type.UNDEFINED;
    }

    public SubscriptionStatus.Type getInformativeFlag() {
        return informativeFlag;
    }

    public SubscriptionStatus.Type getNightFlag() {
        return nightFlag;
    }

    public SubscriptionStatus.Type getNightKakaoFlag() {
        return nightKakaoFlag;
    }

    public SubscriptionStatus.Type getNightPushFlag() {
        return nightPushFlag;
    }

    public SubscriptionStatus.Type getNightSmsFlag() {
        return nightSmsFlag;
    }

    public SubscriptionStatus.Type getMarketingFlag() {
        return marketingFlag;
    }

    public SubscriptionStatus.Type getMarketingKakaoFlag() {
        return marketingKakaoFlag;
    }

    public SubscriptionStatus.Type getMarketingPushFlag() {
        return marketingPushFlag;
    }

    public SubscriptionStatus.Type getMarketingSmsFlag() {
        return marketingSmsFlag;
    }

    @Override
    public String toString() {
        // The labels use long flag names rather than field names, so log output and getter names
        // differ.
        return "GetSubscriptionStatusResult{" +
                "statusCode=" + statusCode +
                ", informativeNotificationFlag=" + informativeFlag +
                ", marketingNotificationFlag=" + marketingFlag +
                ", marketingNotificationFlagForPushChannel=" + marketingPushFlag +
                ", marketingNotificationFlagForSmsChannel=" + marketingSmsFlag +
                ", marketingNotificationFlagForKakaoChannel=" + marketingKakaoFlag +
                ", marketingNotificationAtNightFlag=" + nightFlag +
                ", marketingNotificationAtNightFlagForPushChannel=" + nightPushFlag +
                ", marketingNotificationAtNightFlagForSmsChannel=" + nightSmsFlag +
                ", marketingNotificationAtNightFlagForKakaoChannel=" + nightKakaoFlag +
                ", result_code=" + resultCode +
                ", result_msg='" + resultMsg + '\'' +
                '}';
    }

    /**
     * A null or empty response leaves resultCode at 0, so isSuccess is false and all flags stay
     * UNDEFINED.
     */
    public SubscriptionStatusResult(int statusCode, String response) {
        this.statusCode = statusCode;
        if (CommonUtils.isNullOrEmpty(response)) return;

        try {
            NullSafeJsonObject jsonResponse = new NullSafeJsonObject(response);
            // These are read before the properties block, so a body with result_code 2000 but no
            // result_data still gives isSuccess true, with all flags UNDEFINED.
            resultCode = jsonResponse.optInt("result_code");
            resultMsg = jsonResponse.optString("result_msg");

            // getJSONObject throws when either object is missing; code and message are already
            // set, and the flags stay UNDEFINED.
            JSONObject propertiesJson = jsonResponse.getJSONObject("result_data").getJSONObject("properties");
            // Each value goes through parseStatus, and a missing key yields optString's empty
            // string and so UNDEFINED; for example, abx:info_flag set to Subscribed gives
            // SUBSCRIBED, while subscribed in lower case gives UNDEFINED.
            informativeFlag = parseStatus(propertiesJson.optString("abx:info_flag"));
            marketingFlag = parseStatus(propertiesJson.optString("abx:mkt_flag"));
            marketingPushFlag = parseStatus(propertiesJson.optString("abx:mkt_push_flag"));
            marketingSmsFlag = parseStatus(propertiesJson.optString("abx:mkt_sms_flag"));
            marketingKakaoFlag = parseStatus(propertiesJson.optString("abx:mkt_kakao_flag"));
            marketingFlag = parseStatus(propertiesJson.optString("abx:mkt_flag"));
            // The night-time flags use the same mapping on the abx:night keys; each assignment
            // reads its own key, so their order does not matter.
            nightFlag = parseStatus(propertiesJson.optString("abx:night_flag"));
            nightPushFlag = parseStatus(propertiesJson.optString("abx:night_push_flag"));
            nightSmsFlag = parseStatus(propertiesJson.optString("abx:night_sms_flag"));
            nightKakaoFlag = parseStatus(propertiesJson.optString("abx:night_kakao_flag"));
        } catch (JSONException e) {
            AbxLog.w(e, false);
        }
    }
}
