/*
 * Builds the attribution lookup request as a RequestModel: getJson reads the stored ad id and last
 * open id and packs them into the request body, while getUrlString places the stored app key into
 * the attribution URL template. Both methods read the PreferenceStore at call time, so they see
 * whatever was saved before the call, not at construction. The value sent as log_id comes from the
 * constructor argument, with storage as the fallback.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data.NullSafeJsonObject;
import io.selvedex.sdk.network.ApiUrls;
import io.selvedex.sdk.preferences.PreferenceStore;
import io.selvedex.sdk.request.RequestModel;
import io.selvedex.sdk.settings.SettingKey;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AttributionModel implements RequestModel {
    /**
     * Body key for the stored ad id written by getJson.
     */
    public static final String REQUEST_AD_ID              = "adid";

    /**
     * Body key for the log id: the constructor's logId, or the stored last open id when that is
     * null or empty.
     */
    public static final String REQUEST_LAST_OPEN_ID       = "log_id";

    /**
     * The RESPONSE_ constants from here down are only declared in this class; none is read by its
     * methods.
     */
    public static final String RESPONSE_RESULT                  = "result";
    public static final String RESPONSE_ATTRIBUTION_RESULT      = "attribution_result";

    public static final String RESPONSE_ADV_AGENCY              = "adv_agency";
    public static final String RESPONSE_ADV_CAMPAIGN            = "adv_campaign";
    public static final String RESPONSE_ADV_ADGROUP             = "adv_adgroup";
    public static final String RESPONSE_ADV_CREATIVE            = "adv_creative";
    public static final String RESPONSE_ADV_AD                  = "adv_ad";
    public static final String RESPONSE_ADV_KEYWORD             = "adv_keyword";
    public static final String RESPONSE_ADV_PLACEMENT           = "adv_placement";

    public static final String RESPONSE_SERVER_DATETIME         = "server_datetime";
    public static final String RESPONSE_ADTOUCH_DATETIME        = "adtouch_datetime";
    public static final String RESPONSE_EVENT_DATETIME          = "event_datetime";
    public static final String RESPONSE_ATTRIBUTE_DATETIME      = "attribute_datetime";

    public static final String RESPONSE_UTM_SOURCE              = "utm_source";
    public static final String RESPONSE_UTM_MEDIUM              = "utm_medium";
    public static final String RESPONSE_UTM_CAMPAIGN            = "utm_campaign";
    public static final String RESPONSE_UTM_TERM                = "utm_term";
    public static final String RESPONSE_UTM_CONTENT             = "utm_content";

    public static final String RESPONSE_ADV_CURRENCY            = "adv_currency";
    public static final String RESPONSE_ADV_COST                = "adv_cost";
    public static final String RESPONSE_ADV_COST_MODEL          = "adv_cost_model";

    public static final String RESPONSE_CAMPAIGN_ID             = "campaign_id";
    public static final String RESPONSE_CAMPAIGN_NAME           = "campaign_name";

    public static final String RESPONSE_M_NETWORK               = "m_network";
    public static final String RESPONSE_M_PUBLISHER             = "m_publisher";
    public static final String RESPONSE_M_SUB_PUBLISHER         = "m_sub_publisher";
    public static final String RESPONSE_M_CONTRACT              = "m_contract";

    public static final String RESPONSE_M_CAMPAIGN_GROUP_ID     = "m_campaign_group_id";
    public static final String RESPONSE_M_CAMPAIGN_GROUP        = "m_campaign_group";

    public static final String RESPONSE_M_CAMPAIGN_ID           = "m_campaign_id";
    public static final String RESPONSE_M_CAMPAIGN              = "m_campaign";

    public static final String RESPONSE_M_ADGROUP_ID            = "m_adgroup_id";
    public static final String RESPONSE_M_ADGROUP               = "m_adgroup";

    public static final String RESPONSE_M_AD                    = "m_ad";

    public static final String RESPONSE_M_CREATIVE              = "m_creative";

    public static final String RESPONSE_M_KEYWORD_ID            = "m_keyword_id";
    public static final String RESPONSE_M_KEYWORD               = "m_keyword";
    public static final String RESPONSE_M_MATCH                 = "m_match";
    public static final String RESPONSE_M_PLACEMENT             = "m_placement";
    public static final String RESPONSE_M_AD_EXTENSION          = "m_ad_extension";

    public static final String RESPONSE_M_COST_MODEL            = "m_cost_model";
    public static final String RESPONSE_M_COST                  = "m_cost";

    public static final String RESPONSE_M_PLAY_PERCENT          = "m_play_percent";
    public static final String RESPONSE_M_PLAY_SECOND           = "m_play_second";

    public static final String RESPONSE_M_CAMPAIGN_TYPE         = "m_campaign_type";

    public static final String RESPONSE_TRACKER_ID              = "tracker_id";
    public static final String RESPONSE_TRACKER_NAME            = "tracker_name";

    public static final String RESPONSE_PARTNER                 = "partner";
    public static final String RESPONSE_PARTNER_NAME            = "partner_name";

    public static final String RESPONSE_EVT_LOG_ID              = "evt_log_id";

    public static final String RESPONSE_ATTR_TYPE               = "attr_type";

    public static final String RESPONSE_M_COST_CURRENCY         = "m_cost_currency";

    public static final String RESPONSE_M_MEDIA                 = "m_media";

    public static final String RESPONSE_I_REQUEST_TYPE          = "i_request_type";

    public static final String RESPONSE_M_VIEW_PERCENT          = "m_view_percent";
    public static final String RESPONSE_M_VIEW_SECOND           = "m_view_second";

    public static final String RESPONSE_M_ACCOUNT_ID            = "m_account_id";

    public static final String RESPONSE_M_RANK                  = "m_rank";
    public static final String RESPONSE_FRAUD_REASON            = "fraud_reason";

    /**
     * Caller-supplied log id; it is public and mutable and read only when getJson runs, so a
     * change made before that call takes effect.
     */
    public String  logId;
    /**
     * Store consulted by both methods on every call; no values are cached from it.
     */
    public PreferenceStore storage;

    /**
     * Captures references only; nothing is read from storage until getJson or getUrlString is
     * called.
     */
    public AttributionModel(final String logId, final PreferenceStore storage) {
        this.logId = logId;
        this.storage = storage;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        // Null is the fallback for both reads, so a missing entry reaches the body as null rather
        // than failing here.
        final String adid = storage.getString(SettingKey.STRING_ADID, null);
        final String lastOpenId = storage.getString(SettingKey.STRING_LAST_OPEN_ID, null);

        // log id : the given parameter has priority,
        // if it is null or empty, use the stored last open id
        final String newLogId = CommonUtils.isNullOrEmpty(this.logId) ? lastOpenId : this.logId;

        // NullSafeJsonObject writes null ids as JSON null instead of dropping the key. Example: no
        // stored ad id, logId "" and a stored last open id "abc" give
        // {"adid":null,"log_id":"abc"}; with logId "x7" the result is {"adid":null,"log_id":"x7"}.
        final NullSafeJsonObject json = new NullSafeJsonObject();

        json.put(REQUEST_AD_ID, adid);
        json.put(REQUEST_LAST_OPEN_ID, newLogId);

        // Because put is overridden, later put calls on the returned object keep the same null
        // handling.
        return json;
    }

    @Override
    public String getUrlString() {
        // The app key is looked up on each call and substituted into ApiUrls.attributionUrl
        // through String.format; the template's format specifiers decide where it lands.
        final String appkey = storage.getString(SettingKey.STRING_APPKEY, null);
        return String.format(ApiUrls.attributionUrl, appkey);
    }
}
