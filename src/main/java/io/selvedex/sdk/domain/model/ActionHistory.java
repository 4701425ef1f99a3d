/*
 * Models one inbox entry as immutable fields, built directly or from a server JSON item by
 * fromJSONObject. The isServerSynced flag is never read from the JSON; the caller passes it in.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONObject;

/** One inbox entry: a push shown on this device or a message the server keeps for the user or device. */
public class ActionHistory {
    public final String historyId;
    public final String actionType;
    public final JSONObject contents;
    public final long timestamp;
    public final String campaignId;
    public final int campaignRevisionNo;
    public final String stepId;
    public final String cycleTime;
    public final String groupCode;
    /**
     * Set by the caller of the constructor or of fromJSONObject, not by the server payload.
     */
    public final boolean isServerSynced;
    public final boolean isRead;

    public ActionHistory(String historyId, String actionType, JSONObject contents, long timestamp, String campaignId,
                         int campaignRevisionNo, String stepId, String cycleTime, String groupCode,
                         boolean isServerSynced, boolean isRead) {
        this.historyId = historyId;
        this.actionType = actionType;
        this.contents = contents;
        this.timestamp = timestamp;
        this.campaignId = campaignId;
        this.campaignRevisionNo = campaignRevisionNo;
        this.stepId = stepId;
        this.cycleTime = cycleTime;
        this.groupCode = groupCode;
        this.isServerSynced = isServerSynced;
        this.isRead = isRead;
    }

    /** Reads one entry of the server's "histories" list. */
    public static ActionHistory fromJSONObject(JSONObject json, boolean isServerSynced) {
        // A missing or non-object "contents" becomes an empty object, so a parsed entry's contents
        // is never null.
        JSONObject contents = json.optJSONObject("contents");
        // The opt getters do not throw: a missing key gives "" for strings, 0 for numbers and
        // false for is_read, so an entry without "id" gets historyId "". The groupCode comes from
        // the "action_group" key.
        return new ActionHistory(json.optString("id"), json.optString("type"),
                contents == null ? new JSONObject() : contents, json.optLong("timestamp"),
                json.optString("campaign_id"), json.optInt("campaign_revision_no"), json.optString("step_id"),
                json.optString("cycle_time"), json.optString("action_group"), isServerSynced,
                json.optBoolean("is_read"));
    }
}
