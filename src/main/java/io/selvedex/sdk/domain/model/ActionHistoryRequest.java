/*
 * Carries the filter of an action-history list call and writes it as the request body; the URL
 * does not depend on any field.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.network.ApiUrls;
import io.selvedex.sdk.request.RequestModel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Asks the server for the action histories of some groups; zero paging values and times mean all. */
public class ActionHistoryRequest implements RequestModel {
    public final CommonInfo commonInfo;
    /**
     * May be null; getJson then sends an empty action_groups array.
     */
    public final List<String> groupCodes;
    public final int startIndex;
    public final int pageSize;
    public final long fromTimeStamp;
    public final long toTimeStamp;
    public final boolean unreadOnly;
    public final String userId;

    public ActionHistoryRequest(CommonInfo commonInfo, List<String> groupCodes, int startIndex, int pageSize,
                                long fromTimeStamp, long toTimeStamp, boolean unreadOnly, String userId) {
        this.commonInfo = commonInfo;
        this.groupCodes = groupCodes;
        this.startIndex = startIndex;
        this.pageSize = pageSize;
        this.fromTimeStamp = fromTimeStamp;
        this.toTimeStamp = toTimeStamp;
        this.unreadOnly = unreadOnly;
        this.userId = userId;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("common", commonInfo.getJson());
        // A null list still yields the key, as an empty array, so the body always has
        // action_groups.
        json.put("action_groups", groupCodes == null ? new JSONArray() : new JSONArray(groupCodes));
        // Paging values and the time range are written as given, zeros included; nothing here
        // checks that from is before to or that the page size is positive.
        json.put("start_index", startIndex);
        json.put("page_size", pageSize);
        json.put("from_timestamp", fromTimeStamp);
        json.put("to_timestamp", toTimeStamp);
        json.put("unread_only", unreadOnly);
        // A null user id goes out as JSON null instead of vanishing, since put with null would
        // remove the key.
        json.put("user_id", userId == null ? JSONObject.NULL : userId);
        return json;
    }

    @Override
    public String getUrlString() {
        // The same endpoint for every request; only the body differs.
        return ApiUrls.actionHistoryListUrl;
    }
}
