/*
 * Builds a delete request for action history: getJson gives the body with common info, history id
 * and time stamp, and getUrlString picks the user or device endpoint and fills in the encoded app
 * key and id.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.network.ApiUrls;
import io.selvedex.sdk.request.RequestModel;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes action history on the server: one entry (history id and time stamp), or every entry of
 * the user or device when the history id is null.
 */
public class ActionHistoryApiModel implements RequestModel {
    public final ActionHistoryIdType idType;
    public final String appKey;
    public final String id;
    public final String historyId;
    public final long timeStamp;
    public final CommonInfo commonInfo;

    public ActionHistoryApiModel(ActionHistoryIdType idType, String appKey, String id, String historyId,
                                 long timeStamp, CommonInfo commonInfo) {
        this.idType = idType;
        this.appKey = appKey;
        this.id = id;
        this.historyId = historyId;
        this.timeStamp = timeStamp;
        this.commonInfo = commonInfo;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("common", commonInfo.getJson());
        // Written as JSON null so the key stays present; a plain null would make put remove it.
        json.put("history_id", historyId == null ? JSONObject.NULL : historyId);
        json.put("timestamp", timeStamp);
        return json;
    }

    @Override
    public String getUrlString() {
        // Any idType other than USER_ID, that is ADID, picks the device URL; the encoded app key
        // and id fill the format's placeholders in that order.
        String format = idType == ActionHistoryIdType.USER_ID ? ApiUrls.actionHistoryUserUrl : ApiUrls.actionHistoryDeviceUrl;
        return String.format(format, encode(appKey), encode(id));
    }

    /**
     * Form-encodes as UTF-8, so a space becomes "+" ("a b" gives "a+b"); a null value throws
     * NullPointerException, so appKey and id must be set.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
