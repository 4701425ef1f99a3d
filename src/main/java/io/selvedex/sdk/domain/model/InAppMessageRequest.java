/*
 * Writes the in-app campaign request body from common info, checksum and user id, sent to one
 * fixed URL.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.network.ApiUrls;
import io.selvedex.sdk.request.RequestModel;

import org.json.JSONException;
import org.json.JSONObject;

/** Asks the in-app server for the campaigns; the stored checksum lets it answer "unchanged". */
public class InAppMessageRequest implements RequestModel {
    public final CommonInfo commonInfo;
    public final String checksum;
    public final String userId;

    public InAppMessageRequest(CommonInfo commonInfo, String checksum, String userId) {
        this.commonInfo = commonInfo;
        this.checksum = checksum;
        this.userId = userId;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("common", commonInfo.getJson());
        // A null checksum drops the key entirely, because put removes null values, whereas a null
        // user id below is kept as JSON null.
        json.put("checksum", checksum);
        json.put("user_id", userId == null ? JSONObject.NULL : userId);
        return json;
    }

    @Override
    public String getUrlString() {
        return ApiUrls.inAppMessageUrl;
    }
}
