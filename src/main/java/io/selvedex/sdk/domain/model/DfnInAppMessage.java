/*
 * Models an in-app message campaign parsed from a server response: fromJSON walks
 * data.in_app_messages, builds each message's trigger list and its DfnGrowthEventParam from
 * ext_config, and passes everything to the JSON-object constructor. A second constructor takes
 * extAttr and the growth parameters as raw strings and parses them itself. Both constructors
 * replace the text "null" in either colour with a default, and the JSON-object one also replaces
 * null. All fields are final, and the getters simply return them.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.helper.ApiJsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DfnInAppMessage {
    public final String campaignId;
    public final String type;
    public final String position;
    public final String identifierType;
    public final String html;
    public final String bgColor;
    public final String overlayColor;
    /**
     * Constant colours; whiteColor is the background fallback and blackColor appears only in
     * toString.
     */
    public final String blackColor = "#000000";
    public final String whiteColor = "#FFFFFF";
    /**
     * In fromJSON these come from ApiJsonUtils.parseStartDateTime and parseEndDateTime applied to
     * the raw datetime text.
     */
    public final long startDateTime;
    public final long endDateTime;
    public final JSONObject extAttr;
    public final DfnGrowthEventParam growthEventParam;
    public final List<DfnIAMTrigger> triggers;

    public DfnInAppMessage(String campaignId, String type,
                           String position, String identifierType,
                           String html, String bgColor, String overlayColor,
                           long startDateTime, long endDateTime, JSONObject extAttr, DfnGrowthEventParam growthEventParam,
                           List<DfnIAMTrigger> triggers) {

        this.campaignId = campaignId;
        this.type = type;
        this.position = position;
        this.identifierType = identifierType;
        this.html = html;
        // Example: bgColor null or "null" gives "#FFFFFF", and overlayColor null gives
        // "#EEEEEEEE"; any other text is kept unchecked.
        this.bgColor = (bgColor == null || bgColor.equals("null")) ? whiteColor : bgColor;
        this.overlayColor = (overlayColor == null || overlayColor.equals("null")) ? "#EEEEEEEE" : overlayColor;
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;

        this.extAttr = extAttr;
        this.growthEventParam = growthEventParam;
        this.triggers                   = triggers;
    }

    public DfnInAppMessage(String campaignId, String type,
                           String position, String identifierType,
                           String html, String bgColor, String overlayColor,
                           long startDateTime, long endDateTime, String extAttrStr, String growthEventParamStr,
                           List<DfnIAMTrigger> triggers) {

        this.campaignId = campaignId;
        this.type = type;
        this.position = position;
        this.identifierType = identifierType;
        this.html = html;
        // Here only the text "null" is replaced; a null colour stays null.
        this.bgColor = "null".equals(bgColor) ? whiteColor : bgColor;
        this.overlayColor = "null".equals(overlayColor) ? "#EEEEEEEE" : overlayColor;

        JSONObject extAttrTmp = null;
        DfnGrowthEventParam growthEventParamTmp = null;

        // Both parses share one try: malformed extAttrStr makes extAttr an empty object and skips
        // the growth parse, leaving growthEventParam null.
        try {
            if (extAttrStr != null) {
                extAttrTmp = new JSONObject(extAttrStr);
            }

            if (growthEventParamStr != null) {
                // fromJSON returns null rather than throwing, so a bad growth string leaves the
                // parsed extAttr intact.
                growthEventParamTmp = DfnGrowthEventParam.fromJSON(growthEventParamStr);
            }
        }
        catch (Exception e) {
            extAttrTmp = new JSONObject();
        }

        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.extAttr = extAttrTmp;
        this.growthEventParam = growthEventParamTmp;
        this.triggers                   = triggers;
    }



    public static List<DfnInAppMessage> fromJSON(String jsonString) {

        ArrayList<DfnInAppMessage> list = new ArrayList<>();

        try {
            JSONObject jsonFs = new JSONObject(jsonString);
            JSONObject json = jsonFs.getJSONObject("data");
            JSONArray array = json.getJSONArray("in_app_messages");

            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.getJSONObject(i);

                // Without contents or bg_style, both colours go in as null and the constructor
                // applies its defaults.
                JSONObject contents = object.optJSONObject("contents");
                JSONObject bg_style = contents == null ? null : contents.optJSONObject("bg_style");

                JSONObject ext_config = object.optJSONObject("ext_config");

                JSONArray trig = object.optJSONArray("triggers");
                List<DfnIAMTrigger> triggers = new ArrayList<>();

                // A missing triggers array gives an empty list, so triggers is never null for
                // parsed messages.
                int trigLen = trig == null ? 0 : trig.length();

                for (int j = 0; j < trigLen; j++) {
                    JSONObject trigObj = trig.getJSONObject(j);

                    // Absent trigger fields become "" for type and evt and 0 for priority.
                    triggers.add(new DfnIAMTrigger(trigObj.optString("type"),
                            trigObj.optString("evt"),
                            trigObj.optInt("priority")));
                }



                // Missing message fields arrive as "" through optString. ext_config is
                // re-serialised for DfnGrowthEventParam.fromJSON, which looks for a
                // growth_scenario object inside it.
                DfnInAppMessage item = new DfnInAppMessage(
                        object.optString("campaign_id"),
                        object.optString("type"),
                        object.optString("position"),
                        object.optString("identifier_type"),
                        object.optString("html"),
                        bg_style == null ? null : bg_style.optString("bg_color", "#FFFFFF"),
                        bg_style == null ? null : bg_style.optString("overlay_color", "#EEEEEEEE"),
                        ApiJsonUtils.parseStartDateTime(object.optString("start_datetime")),
                        ApiJsonUtils.parseEndDateTime(object.optString("end_datetime")),
                        object.optJSONObject("ext_attr"),
                        ext_config != null ? DfnGrowthEventParam.fromJSON(ext_config.toString()) : null,
                        triggers
                        );

                list.add(item);
            }


        } catch (Exception e) {
            // json error
            AbxLog.e(e, true);
        }

        // The first parse error is logged and ends the loop. Messages built before it are returned
        // and later ones are dropped, and a top-level error gives an empty list.
        return list;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getHtml() {
        return html;
    }

    public String getIdentifierType() {
        return identifierType;
    }

    public String getOverlayColor() {
        return overlayColor;
    }

    public String getPosition() {
        return position;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        // Prints html and extAttr in full, so the output can be long.
        return "{" +
                "campaignId='" + campaignId + '\'' +
                ", type='" + type + '\'' +
                ", position='" + position + '\'' +
                ", identifierType='" + identifierType + '\'' +
                ", html='" + html + '\'' +
                ", bgColor='" + bgColor + '\'' +
                ", overlayColor='" + overlayColor + '\'' +
                ", blackColor='" + blackColor + '\'' +
                ", whiteColor='" + whiteColor + '\'' +
                ", startDateTime=" + startDateTime +
                ", endDateTime=" + endDateTime +
                ", extAttr=" + extAttr +
                ", growthEventParam=" + growthEventParam +
                ", triggers=" + triggers +
                '}';
    }
}
