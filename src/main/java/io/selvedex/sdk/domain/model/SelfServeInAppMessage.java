/*
 * Holds a self-serve campaign id with extra attributes kept as raw JSON text, parsed only when
 * getExtAttr is called.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfServeInAppMessage {
    public final String campaignId;
    public final String extAttrString;

    public SelfServeInAppMessage(String campaignId, String extAttrString) {
        this.campaignId = campaignId;
        this.extAttrString = extAttrString;
    }

    public String getCampaignId() {
        return campaignId;
    }

    /**
     * Builds a new object on each call, so edits to the result are not kept. Null, empty or
     * malformed text gives an empty object, and a parse error is logged as a warning.
     */
    public JSONObject getExtAttr() {
        final JSONObject json = new JSONObject();
        if (CommonUtils.isNullOrEmpty(extAttrString)) { return json; }
        try {
            return new JSONObject(extAttrString);
        } catch (JSONException e) {
            AbxLog.w(e, true);
        }
        return json;
    }

    @Override
    public String toString() {
        return "{" +
                "campaignId='" + campaignId + '\'' +
                ", extAttrString='" + extAttrString + '\'' +
                '}';
    }
}
