/*
 * Carries growth-scenario identifiers for an event: fromJSON reads them from the growth_scenario
 * object inside a JSON string, and getJson writes them out under abx:gf: keys. toString returns
 * that JSON as text.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data.NullSafeJsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class DfnGrowthEventParam implements IDataModel {
    public final String campaignId;
    public final int campaignRevisionNo;
    public final String stepId;
    public final String cycleTime;

    public DfnGrowthEventParam(String campaignId, int campaignRevisionNo, String stepId, String cycleTime) {

        this.campaignId = campaignId;
        this.campaignRevisionNo = campaignRevisionNo;
        this.stepId = stepId;
        this.cycleTime = cycleTime;

    }

    public static DfnGrowthEventParam fromJSON(String jsonString) {

        try {
            JSONObject json = new JSONObject(jsonString);
            JSONObject growthObject = json.getJSONObject("growth_scenario");

            String campaignId = growthObject.optString("abx_gf_campaign_id");
            // -1 marks a missing or non-numeric revision number, and getJson then leaves that key
            // out.
            int campaignRevisionNo = growthObject.optInt("abx_gf_campaign_revision_no", -1);

            // A missing or empty step id or cycle time becomes null, which getJson writes as JSON
            // null.
            String stepId = growthObject.optString("abx_gf_step_id").equals("") ? null : growthObject.optString("abx_gf_step_id");
            String cycleTime = growthObject.optString("abx_gf_cycle_time").equals("") ? null : growthObject.optString("abx_gf_cycle_time");

            return new DfnGrowthEventParam(campaignId, campaignRevisionNo, stepId, cycleTime);
        }
        catch(Exception e) {
            // Any failure, including malformed text or no growth_scenario object, yields null
            // instead of an exception.
            return null;
        }
    }

    @Override
    public String toString() {
        String ret = "";

        try {
            // On a JSON error toString returns the empty string.
            ret = getJson().toString();
        }
        catch (JSONException e) {
        }

        return ret;
    }

    @Override
    public NullSafeJsonObject getJson() throws JSONException {
        final NullSafeJsonObject json      = new NullSafeJsonObject();

        // When built by fromJSON, campaignId is written as "" if the source field was missing,
        // since fromJSON does not turn it into null.
        json.put("abx:gf:campaign_id", campaignId);
        json.put("abx:gf:cycle_time", cycleTime);
        json.put("abx:gf:step_id", stepId);

        if (campaignRevisionNo != -1) {
            json.put("abx:gf:campaign_revision_no", campaignRevisionNo);
        }

        return json;
    }
}
