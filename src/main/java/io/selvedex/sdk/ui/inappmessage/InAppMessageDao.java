/*
 * Keeps in-app message campaigns from a server JSON response in local SQLite tables, and picks the
 * campaign to show for an event. insertApiResponse rebuilds the message, trigger and
 * available-time rows. It keeps the per-campaign frequency and unavailable-time rows, refreshing
 * only their end times, and prunes those rows ended over ten days ago. It also records sync
 * metadata in the preference store. A lookup reads inappevent triggers for an event name and
 * orders their campaigns by priority, then by last update time. It returns the first campaign that
 * passes isCampaignIdTimeAvailable and isCampaignIdFrequencyAvailable, loaded by
 * getInAppMessageByCampaignId. User-scoped rows are compared against
 * SelveDexFacade.getSelvedexId().
 */
package io.selvedex.sdk.ui.inappmessage;

import app.selvedex.api.SelveDexFacade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.DfnIAMTrigger;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.TriggerEventEntry;
import io.selvedex.sdk.helper.ApiJsonUtils;
import io.selvedex.sdk.helper.CursorUtils;
import io.selvedex.sdk.preferences.PreferenceStore;
import io.selvedex.sdk.settings.SettingKey;
import io.selvedex.sdk.settings.SettingUpdate;
import io.selvedex.sdk.utils.CommonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * abx Object layer for saving In-App Message info into the local database.
 */
public class InAppMessageDao {

    /**
     * Each method in this class takes its readable or writable database handle from this helper
     * rather than keeping one open between calls.
     */
    public InAppMessageDbHelper dbHelper;
    /**
     * Receives the checksum, minutes to expiry, last response time and common JS URL written by
     * insertApiResponse, and the reset values written by resetCampaignState.
     */
    public PreferenceStore prefs;

    /**
     * Creates a new InAppMessageDao instance.
     * @param context  used to open or create the database
     * @param prefs  the preference store
     */
    public InAppMessageDao(final Context context, final PreferenceStore prefs) {
        // The helper is given the same preference store that is kept in prefs.
        this.dbHelper = new InAppMessageDbHelper(context, prefs);
        this.prefs = prefs;
    }

    /**
     * Inserts the In-App Message API response into the local database.
     * 1. In-App Message Table
     * 2. Triggers Table
     * 3. Frequency Table
     *
     * @param resultJson  API response
     * @param userId  active user id
     * @throws Exception  format error
     */
    public void insertApiResponse(final String resultJson, final String userId) throws Exception {
        ArrayList<String> campaignIdList = new ArrayList<>();

        JSONObject resultObject = new JSONObject(resultJson);
        // Every field below is read from the nested data object, not from the top level of the
        // response.
        resultObject = ApiJsonUtils.getJsonObject(resultObject, "data");
        // These are org.json opt reads, so a missing status, checksum or URL becomes an empty
        // string and a missing minutes_to_expiry becomes 0.
        String status = resultObject.optString("status");
        String checksum = resultObject.optString("checksum");
        int minutesToExpiry = resultObject.optInt("minutes_to_expiry");
        String commonJsUrl = resultObject.optString("common_js_url");
        JSONArray inAppMessageResponseArray;

        // When nothing changed, only the sync metadata is refreshed and the stored campaigns are
        // left untouched. When no campaign is active, the stored messages, triggers and available
        // times are cleared as well, as a changed response would rebuild them.
        if ("unchanged".equals(status) || "__no_active_campaign__".equals(checksum)) {
            if ("unchanged".equals(status)) {
                AbxLog.d("insertApiResponse2Table: inAppMessage Campaign unchanged", true);
            } else {
                AbxLog.d("insertApiResponse2Table: No Active Campaign", true);
                deleteAllInAppMessages();
                deleteAllTriggers();
                deleteAllAvailableTime();
            }
            // The same four settings are written again after a full rebuild further down; the
            // response time is taken from the current clock on both paths.
            prefs.save(
                    new SettingUpdate(
                            SettingKey.STRING_IN_APP_MESSAGE_CHECKSUM,
                            checksum,
                            5,
                            InAppMessageDao.class.getName(),
                            true));
            prefs.save(
                    new SettingUpdate(
                            SettingKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY,
                            minutesToExpiry,
                            5,
                            InAppMessageDao.class.getName(),
                            true));
            prefs.save(
                    new SettingUpdate(
                            SettingKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME,
                            System.currentTimeMillis(),
                            5,
                            InAppMessageDao.class.getName(),
                            true));
            prefs.save(
                    new SettingUpdate(
                            SettingKey.STRING_IN_APP_MESSAGE_COMMON_JS_URL,
                            commonJsUrl,
                            5,
                            InAppMessageDao.class.getName(),
                            true));
            return;
        } else {
            // Read only when the response is neither unchanged nor the no-active-campaign marker;
            // optJSONArray gives null when the key is missing or holds something other than an
            // array.
            inAppMessageResponseArray = resultObject.optJSONArray("in_app_messages");
        }

        // The three campaign tables are emptied before the rebuild, but CurrentFrequency and
        // UnAvailableTimeTable are not. Display counters and blocked days therefore carry over for
        // campaigns that arrive again.
        deleteAllInAppMessages();
        deleteAllTriggers();
        deleteAllAvailableTime();

        for (int i = 0; i < inAppMessageResponseArray.length(); i++) {
            JSONObject campaignJson = inAppMessageResponseArray.optJSONObject(i);
            // An entry that is missing or not an object is replaced by an empty JSONObject, so the
            // optional reads below have an object to work on.
            if (campaignJson == null) {
                campaignJson = new JSONObject();
            }
            JSONObject contents = ApiJsonUtils.getJsonObject(campaignJson, "contents");
            JSONObject frequencyCap = ApiJsonUtils.getJsonObject(campaignJson, "frequency_cap");
            JSONArray triggers = campaignJson.optJSONArray("triggers");
            // Missing triggers or available_time arrays become empty arrays; an empty
            // available_time later turns into a single row with day "all".
            if (triggers == null) {
                triggers = new JSONArray();
            }
            JSONArray availableTime = campaignJson.optJSONArray("available_time");
            if (availableTime == null) {
                availableTime = new JSONArray();
            }
            JSONObject extConfig = ApiJsonUtils.getJsonObject(campaignJson, "ext_config");

            // The helpers turn the date strings into epoch milliseconds; the check below treats a
            // start of 0 or an end of -1 as a failed parse and skips the campaign.
            long startDatetime = ApiJsonUtils.parseStartDateTime(campaignJson.optString("start_datetime"));
            long endDatetime = ApiJsonUtils.parseEndDateTime(campaignJson.optString("end_datetime"));
            final String lastUpdatedDateTimeString = campaignJson.optString("last_updated_datetime");
            // The fraction (seven digits from the server) is cut to milliseconds before parsing,
            // because SimpleDateFormat reads "S" digits as a millisecond count.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            long lastUpdatedDateTime;
            // The 'Z' in the pattern is a quoted literal and no time zone is set on sdf, so the
            // text is read in the device's default zone. The result is used here only to order
            // campaigns of equal priority.
            try {
                // Example: a fraction .1234567Z is rewritten to .123Z before parsing. A string
                // with no fraction, or an empty one, does not fit the pattern, so parse throws and
                // the value falls back to 0, which skips the campaign.
                final Date date = sdf.parse(lastUpdatedDateTimeString.replaceFirst("(\\.\\d{3})\\d*Z$", "$1Z"));
                lastUpdatedDateTime = (date != null) ? date.getTime() : 0;
            } catch (ParseException e) {
                AbxLog.w("getLastUpdatedDateTimeLong: parse Error", true);
                lastUpdatedDateTime = 0;
            }

            // The value "user_id" makes the frequency and unavailable-time rows below match per
            // user; any other value leaves them shared by all users.
            String identifierType = campaignJson.optString("identifier_type");
            campaignIdList.add(campaignJson.optString("campaign_id"));
            // A campaign with a bad date is skipped; the remaining campaigns and the checksum,
            // expiry and last response time prefs are still saved.
            if (startDatetime == 0 || endDatetime == -1 || lastUpdatedDateTime == 0) {
                AbxLog.d("insertApiResponse2Table: DateTime Parse Error", true);
                continue;
            }

            // The campaign id keys every table written below, so an entry without one is skipped,
            // though only after the date check has passed.
            String campaignId = campaignJson.optString("campaign_id");
            if (campaignId.equals("")) {
                continue;
            }

            //Insert In-App Message Table
            {
                JSONObject buffer;
                buffer = campaignJson.optJSONObject("ext_attr");
                // ext_attr is stored as its JSON text, or as null when it is absent or not an
                // object.
                String externalAttr = (buffer != null) ? campaignJson.getJSONObject("ext_attr").toString() : null;
                // timezone_offset defaults to 0; isCampaignIdTimeAvailable adds it as whole hours
                // to UTC for campaigns of type Global.
                Integer timezoneOffset = campaignJson.optInt("timezone_offset");
                String timezoneType = campaignJson.optString("timezone_type");
                String type = campaignJson.optString("type");
                buffer = campaignJson.optJSONObject("position");
                // getString throws JSONException when position has no mobile value. That exception
                // leaves insertApiResponse with earlier campaigns already written and the metadata
                // not yet saved.
                String position = (buffer != null) ? campaignJson.getJSONObject("position").getString("mobile") : null;
                // The html value is cast to String, so a non-string html throws
                // ClassCastException. Newlines become <br>, for example "a\nb" is stored as
                // "a<br>b". Missing contents or html give an empty string.
                String html = (CommonUtils.isNullOrEmpty(contents) || !contents.has("html")) ? "" : ((String) contents.get("html")).replace("\n", "<br>");
                buffer = contents.optJSONObject("bg_style");
                // bg_style is read separately for each colour; getString throws when a present
                // bg_style lacks the requested key.
                String bgColor = (buffer != null) ? contents.getJSONObject("bg_style").getString("bg_color") : null;
                buffer = contents.optJSONObject("bg_style");
                String overlayColor = (buffer != null) ? contents.getJSONObject("bg_style").getString("overlay_color") : null;
                // A cap of 0, the default for a missing key, disables that cap: the session check
                // in SQL and the user and period checks in isCampaignIdFrequencyAvailable all
                // treat 0 as no limit.
                int frequencyCapPerSession = frequencyCap.optInt("per_session");
                int frequencyCapPerUser = frequencyCap.optInt("per_user");
                buffer = frequencyCap.optJSONObject("per_period");
                // When per_period is present, both period_in_minutes and per_period must be
                // integers or getInt throws. When it is absent, both values are 0, which turns the
                // period check off.
                final int frequencyCapForPeriodInMinutes = (buffer != null) ? frequencyCap.getJSONObject("per_period").getInt("period_in_minutes") : 0;
                buffer = frequencyCap.optJSONObject("per_period");
                int frequencyCapForPeriodPerPeriod = (buffer != null) ? frequencyCap.getJSONObject("per_period").getInt("per_period") : 0;
                String extConfigString = extConfig.toString();
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("InAppIdentifierType", identifierType);
                values.put("CampaignId", campaignId);
                values.put("ExternalAttr", externalAttr);
                values.put("TimezoneOffset", timezoneOffset);
                values.put("TimezoneType", timezoneType);
                values.put("Position", position);
                values.put("Type", type);
                values.put("html", html);
                values.put("BgStyleBgColor", bgColor);
                values.put("BgStyleOverlayColor", overlayColor);
                values.put("FrequencyCapPerSession", frequencyCapPerSession);
                values.put("FrequencyCapPerUser", frequencyCapPerUser);
                values.put("FrequencyCapForPeriodInMinutes", frequencyCapForPeriodInMinutes);
                values.put("FrequencyCapForPeriodPerPeriod", frequencyCapForPeriodPerPeriod);
                values.put("StartDateTime", startDatetime);
                values.put("EndDateTime", endDatetime);
                values.put("LastUpdatedTime", lastUpdatedDateTime);
                values.put("ExtConfig", extConfigString);

                // With CONFLICT_REPLACE, a row that breaks a table constraint replaces the stored
                // one instead of failing. A result of -1 marks a failed insert; it is only logged,
                // and the loop goes on.
                long newRowId = db.insertWithOnConflict("InAppMessage", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                if (newRowId == -1)
                    AbxLog.d("Insert to InAppMessageTable fail", true);
                else
                    AbxLog.d("Insert Success, newRowId in InAppMessageTable : " + newRowId, true);
            }

            //Insert Triggers Table
            {
                for (int j = 0; j < triggers.length(); j++) {
                    // getJSONObject throws on an element that is not an object, which ends the
                    // whole update at this campaign.
                    JSONObject buffer = triggers.getJSONObject(j);
                    String evt = buffer.optString("evt");
                    String triggerType = buffer.optString("type");
                    int priority = buffer.optInt("priority");
                    // optString turns an object value into its JSON text. That text is read back
                    // into TriggerEventEntry in getInAppMessageByEventAndProperties.
                    String evtProperties = buffer.optString("evt_properties");

                    SQLiteDatabase db = dbHelper.getWritableDatabase();

                    ContentValues values = new ContentValues();
                    values.put("CampaignId", campaignId);
                    values.put("Type", triggerType);
                    values.put("EventName", evt);
                    values.put("Priority", priority);
                    values.put("evt_properties", evtProperties);
                    // The identifier type is copied onto each trigger so that
                    // deleteAllUserTriggers can remove the user-scoped rows by themselves.
                    values.put("TriggersIdentifierType", identifierType);

                    long newRowId = db.insertWithOnConflict("Triggers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    if (newRowId == -1)
                        AbxLog.d("Insert to TriggersTable fail", true);
                    else
                        AbxLog.d("Insert Success, newRowId in TriggersTable : " + newRowId, true);
                }
            }

            //Insert AvailableTime Table
            {
                if (availableTime.length() == 0) {
                    // A campaign with no time slots gets one row with day "all" and minutes 0 to
                    // 0. The query in isCampaignIdTimeAvailable accepts such a row at any minute.
                    insertAvailableTime(campaignId, "all", 0, 0, identifierType);
                } else {
                    for (int j = 0; j < availableTime.length(); j++) {
                        JSONObject buffer = availableTime.getJSONObject(j);

                        // Each listed day becomes its own row with the same minute range. For
                        // example, days Mon and Tue with start_min 540 and end_min 1080 give two
                        // rows, each covering minutes 540 to 1080. A missing days, start_min or
                        // end_min throws.
                        JSONArray days = buffer.getJSONArray("days");
                        for (int k = 0; k < days.length(); k++) {
                            String day = days.getString(k);
                            int startMin = buffer.getInt("start_min");
                            int endMin = buffer.getInt("end_min");

                            insertAvailableTime(campaignId, day, startMin, endMin, identifierType);
                        }
                    }
                }
            }

            //Insert CurrentFrequency Table
            {
                // For user_id campaigns the existence check also matches FrequencyUserId. A null
                // or empty userId is compared as "", the same value insertCurrentFrequency stores
                // for it.
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                String isCurrentFrequencyCapExistQuery = "SELECT * FROM CurrentFrequency WHERE CampaignId = ?";
                String[] queryArgs = new String[]{campaignId};

                if (identifierType.equals("user_id")) {
                    isCurrentFrequencyCapExistQuery = "SELECT * FROM CurrentFrequency WHERE CampaignId = ? AND FrequencyUserId = ?";
                    queryArgs = new String[]{campaignId, CommonUtils.isNullOrEmpty(userId) ? "" : userId};
                }

                AbxLog.d("isCurrentFrequencyExistQuery: " + isCurrentFrequencyCapExistQuery, true);
                Cursor cursor = db.rawQuery(isCurrentFrequencyCapExistQuery, queryArgs);
                boolean isCurrentFrequencyCapExist = cursor.moveToNext();
                CursorUtils.close(cursor);

                if (!isCurrentFrequencyCapExist) {
                    // A first-seen campaign starts with zero session, user and period counts and a
                    // group start time of 0.
                    insertCurrentFrequency(campaignId, 0, 0, 0, 0, identifierType,
                            userId, endDatetime);
                } else {
                    //update the frequency end time
                    SQLiteDatabase writableDb = dbHelper.getWritableDatabase();
                    ContentValues newValues = new ContentValues();
                    newValues.put("FrequencyEndDateTime", endDatetime);

                    // The existing counters are kept and only the end time changes; the update
                    // matches every row of the campaign, regardless of which user it belongs to.
                    int counts = writableDb.update("CurrentFrequency",
                            newValues, "CampaignId= ?", new String[]{campaignId});
                    if (counts == -1)
                        AbxLog.d("updateFrequencyEndTime Fail!", true);
                    else
                        AbxLog.d("updateFrequencyEndTime SUCCESS", true);
                }
            }

            //Insert UnavailableTime Table
            {
                //check campaignId already exist
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                String isUnavailableInfoExistQuery = "SELECT * FROM UnAvailableTimeTable WHERE CampaignId = ?";
                // Same existence lookup as for CurrentFrequency, but against UnAvailableTimeTable
                // and its UnavailableUserId column.
                String[] queryArgs = new String[]{campaignId};
                if (identifierType.equals("user_id")) {
                    isUnavailableInfoExistQuery = "SELECT * FROM UnAvailableTimeTable WHERE CampaignId = ? AND UnavailableUserId = ?";
                    queryArgs = new String[]{campaignId, CommonUtils.isNullOrEmpty(userId) ? "" : userId};
                }

                AbxLog.d("isUnavailableInfoExist: " + isUnavailableInfoExistQuery, true);
                Cursor cursor = db.rawQuery(isUnavailableInfoExistQuery, queryArgs);
                boolean isUnavailableInfoExist = cursor.moveToNext();
                CursorUtils.close(cursor);

                //insert or update UnavailableInfo
                if (!isUnavailableInfoExist) {
                    SQLiteDatabase writableDb = dbHelper.getWritableDatabase();

                    ContentValues values = new ContentValues();
                    values.put("CampaignId", campaignId);
                    // A new row has an empty day and time 0, so isCampaignIdTimeAvailable finds no
                    // blocked day for it.
                    values.put("UnavailableDay", "");
                    values.put("UnavailableTime", 0);
                    values.put("UnavailableEndDateTime", endDatetime);
                    values.put("UnavailableIdentifierType", identifierType);
                    if (CommonUtils.isNullOrEmpty(userId)) {
                        values.put("UnavailableUserId", "");
                    } else {
                        values.put("UnavailableUserId", userId);
                    }

                    long newRowId = writableDb.insertWithOnConflict("UnAvailableTimeTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    if (newRowId == -1)
                        AbxLog.d("Insert to UnAvailableTimeTable fail", true);
                    else
                        AbxLog.d("Insert Success, newRowId in UnAvailableTimeTable : " + newRowId, true);
                } else {
                    //update the unavailable end time
                    SQLiteDatabase writableDb = dbHelper.getWritableDatabase();
                    ContentValues newValues = new ContentValues();
                    newValues.put("UnavailableEndDateTime", endDatetime);

                    // As with the frequency update, this sets the end time on every row of the
                    // campaign, whichever user it belongs to.
                    int counts = writableDb.update(
                            "UnAvailableTimeTable",
                            newValues,
                            "CampaignId= ?",
                            new String[]{campaignId});
                    if (counts == -1)
                        AbxLog.d("updateUnavailableEndTime Fail!", true);
                    else
                        AbxLog.d("updateUnavailableEndTime SUCCESS", true);
                }
            }
        }
        // The metadata is saved only after every campaign has been written, so an exception
        // leaves the previous checksum in place.
        prefs.save(
                new SettingUpdate(
                        SettingKey.STRING_IN_APP_MESSAGE_CHECKSUM,
                        checksum,
                        5,
                        InAppMessageDao.class.getName(),
                        true));
        prefs.save(
                new SettingUpdate(
                        SettingKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY,
                        minutesToExpiry,
                        5,
                        InAppMessageDao.class.getName(),
                        true));
        prefs.save(
                new SettingUpdate(
                        SettingKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME,
                        System.currentTimeMillis(),
                        5,
                        InAppMessageDao.class.getName(),
                        true));
        prefs.save(
                new SettingUpdate(
                        SettingKey.STRING_IN_APP_MESSAGE_COMMON_JS_URL,
                        commonJsUrl,
                        5,
                        InAppMessageDao.class.getName(),
                        true));

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The cutoff is ten days before now: 24 * 60 * 60 * 1000 * 10 = 864,000,000 ms, which fits
        // in int before the subtraction widens it to long.
        long expiredCheckTimeMillis = System.currentTimeMillis() - (24 * 60 * 60 * 1000 * 10);
        AbxLog.d("deleteAllCurrentFrequencyCapTable: expiredCheckTimeMillis = " + expiredCheckTimeMillis, true);

        // Rows whose end time is at or before the cutoff are removed. This pruning runs only on
        // the rebuild path, not when the response is unchanged or has no active campaign.
        int deletedCount = db.delete(
                "UnAvailableTimeTable",
                "UnavailableEndDateTime<= " + expiredCheckTimeMillis,
                null);
        AbxLog.d("deleteEndTimeExpiredCampaignFrequency: Deleted unavailable row count = " + deletedCount, true);

        deletedCount = db.delete(
                "CurrentFrequency",
                "FrequencyEndDateTime<= " + expiredCheckTimeMillis,
                null);
        AbxLog.d("deleteEndTimeExpiredCampaignFrequency: Deleted frequency row count = " + deletedCount, true);
    }

    /**
     * Resets all In-App Message campaign data.
     */
    public void resetCampaignState() {
        try {
            // Unlike the rebuild in insertApiResponse, this reset also empties CurrentFrequency
            // and drops every display counter; UnAvailableTimeTable is left as it is.
            deleteAllInAppMessages();
            deleteAllTriggers();
            deleteAllAvailableTime();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int countDeleted = db.delete("CurrentFrequency", null, null);
            AbxLog.d("deleteAllCurrentFrequencyCapTable: Deleted row count = " + countDeleted, true);
            // Expiry 0 and a null checksum are stored. Any exception during the reset is logged
            // and not rethrown, so a partial reset can go unnoticed by the caller.
            prefs.save(
                    new SettingUpdate(
                            SettingKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY,
                            0,
                            5,
                            InAppMessageDao.class.getName(),
                            true));
            prefs.save(
                    new SettingUpdate(
                            SettingKey.STRING_IN_APP_MESSAGE_CHECKSUM,
                            null,
                            5,
                            InAppMessageDao.class.getName(),
                            true));
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    /**
     * Delete all data of In-App Message table.
     */
    public void deleteAllInAppMessages() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // No selection is given, so every row goes, shared and user-scoped alike.
        int countDeleted = db.delete("InAppMessage", null, null);
        AbxLog.d("deleteAllInAppMessageTable: Deleted row count = " + countDeleted, true);
    }

    /**
     * Delete all data of Triggers table.
     */
    public void deleteAllTriggers() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes all triggers with no filter; insertApiResponse relies on this before inserting
        // the fresh set.
        int countDeleted = db.delete("Triggers", null, null);
        AbxLog.d("deleteAllTriggersTable: Deleted row count = " + countDeleted, true);
    }

    /**
     * Delete all user data of AvailableTime table.
     */
    public void deleteAllUserAvailableTime() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only rows whose identifier type is user_id are removed; time slots of shared campaigns
        // stay.
        int countDeleted = db.delete("AvailableTime", "AvailableIdentifierType=?", new String[]{"user_id"});
        AbxLog.d("deleteAllUserAvailableTimeTable: Deleted row count = " + countDeleted, true);
    }

    /**
     * Delete all user data of In-App Message table.
     */
    public void deleteAllUserInAppMessages() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only user_id campaigns are removed; their Triggers and AvailableTime rows are handled by
        // the sibling methods.
        int countDeleted = db.delete("InAppMessage", "InAppIdentifierType=?", new String[]{"user_id"});
        AbxLog.d("deleteAllUserInAppMessageTable: Deleted row count = " + countDeleted, true);
    }

    /**
     * Delete all user data of Triggers table.
     */
    public void deleteAllUserTriggers() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only triggers copied from user_id campaigns are removed, matching the identifier type
        // written during insertApiResponse.
        int countDeleted = db.delete("Triggers", "TriggersIdentifierType=?", new String[]{"user_id"});
        AbxLog.d("deleteAllUserTriggersTable: Deleted row count = " + countDeleted, true);
    }

    /**
     * Get all In-App Message triggers of the given campaign ID.
     *
     * @param campaignId campaign ID
     * @return triggers
     */
    public List<DfnIAMTrigger> getTriggers(final String campaignId) {
        // The result is an empty list when the campaign has no triggers, or when any exception is
        // thrown while reading, since the catch below swallows it.
        List<DfnIAMTrigger> triggers = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selectQuery =
                "SELECT Triggers.Type, Triggers.EventName, Triggers.Priority"
                        + " FROM Triggers"
                        + " WHERE Triggers.CampaignId = ?";
        AbxLog.d("getTriggers query:" + selectQuery, true);
        // String.valueOf turns a null campaignId into the text "null", which is then bound as the
        // argument.
        try (Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(campaignId)})) {
            while (cursor.moveToNext()) {
                // convertNullStringToNull is applied only to EventName; Type and Priority are
                // passed on as read.
                triggers.add(new DfnIAMTrigger(
                        cursor.getString(cursor.getColumnIndex("Type")),
                        CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex("EventName"))),
                        cursor.getInt(cursor.getColumnIndex("Priority"))
                ));
            }
        } catch (Exception ignored) {
        }
        return triggers;
    }

    /**
     * Decides whether another display fits the campaign's frequency caps. The SQL keeps rows whose
     * session count is below FrequencyCapPerSession or whose cap is 0; Java then checks the
     * per-user cap and the period cap. Each decision is made by throwing an exception that ends
     * the loop and is caught below, with the flag set to true just before the throws that mean
     * valid. With no qualifying row, or only user-scoped rows of other users, the result is false.
     */
    public boolean isCampaignIdFrequencyAvailable(String campaignId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Compared with FrequencyUserId for campaigns whose identifier type is user_id.
        String activeUserId = SelveDexFacade.getSelvedexId();
        boolean isCampaignIdFrequencyAvailable = false;

        //check currentFrequency for user
        //check FrequencyCapPerUser
        //check FrequencyCapForPeriod

        String frequencyCheckQuery =
                "SELECT FrequencyLastGroupCount, FrequencyLastGroupStartTime, CurrentFrequencyCapPerSession, CurrentFrequencyCapPerUser, FrequencyUserId, "
                        + "FrequencyCapForPeriodInMinutes, FrequencyCapForPeriodPerPeriod, FrequencyCapPerSession, InAppIdentifierType, FrequencyCapPerUser"
                        + " FROM CurrentFrequency"
                        + " JOIN InAppMessage ON CurrentFrequency.CampaignId = InAppMessage.CampaignId"
                        + " WHERE CurrentFrequency.CampaignId = ? "
                        + " AND (CurrentFrequency.CurrentFrequencyCapPerSession  < InAppMessage.FrequencyCapPerSession"
                        + " OR InAppMessage.FrequencyCapPerSession = 0 )";

        AbxLog.d("isCampaignIdFrequencyAvailableQuery: " + frequencyCheckQuery, true);
        // The join needs both a CurrentFrequency row and an InAppMessage row for the campaign; if
        // either is missing, no row comes back and the result is false.
        Cursor cursor = db.rawQuery(frequencyCheckQuery, new String[]{String.valueOf(campaignId)});
        try {
            // Rows are read until one reaches a decision; a user-scoped row belonging to another
            // user is passed over and the next row is tried.
            while (cursor.moveToNext()) {
                long lastGroupStartTime = cursor.getLong(cursor.getColumnIndex("FrequencyLastGroupStartTime"));
                int lastGroupCount = cursor.getInt(cursor.getColumnIndex("FrequencyLastGroupCount"));
                int currentCapPerUser = cursor.getInt(cursor.getColumnIndex("CurrentFrequencyCapPerUser"));
                int frequencyCapForPeriodInMinutes = cursor.getInt(cursor.getColumnIndex("FrequencyCapForPeriodInMinutes"));
                int frequencyCapForPeriodPerPeriod = cursor.getInt(cursor.getColumnIndex("FrequencyCapForPeriodPerPeriod"));
                int frequencyCapPerUser = cursor.getInt(cursor.getColumnIndex("FrequencyCapPerUser"));
                long millisPerMinute = 60_000L;
                long currentTime = System.currentTimeMillis();

                String identifierType = cursor.getString(cursor.getColumnIndex("InAppIdentifierType"));
                String postActiveUserId = cursor.getString(cursor.getColumnIndex("FrequencyUserId"));
                // A null identifier type takes the shared branch below, the same as any value
                // other than user_id.
                if (identifierType != null && identifierType.equals("user_id")) {
                    if (activeUserId != null && activeUserId.equals(postActiveUserId)) {

                        // Per-user example: with FrequencyCapPerUser 3 and
                        // CurrentFrequencyCapPerUser 3, 3 >= 3 throws and the result stays false.
                        // A cap of 0 skips this test.
                        if ((frequencyCapPerUser != 0) && currentCapPerUser >= frequencyCapPerUser) {
                            throw new Exception("isCampaignIdFrequencyAvailable: frequency perUser is invalid");
                        }

                        if ((frequencyCapForPeriodPerPeriod != 0)) {
                            // The group window is lastGroupStartTime plus period minutes. For
                            // example, 30 minutes adds 30 * 60,000 = 1,800,000 ms, computed as a
                            // long. Within the window, the group count is checked against the cap.
                            // After the window ends, a new group is allowed.
                            if ((lastGroupStartTime + (frequencyCapForPeriodInMinutes * millisPerMinute)) >= currentTime) {
                                // Period example: with per_period 2 and a group count of 2 inside
                                // the window, the throw leaves the result false; a count of 1
                                // passes.
                                if (lastGroupCount >= frequencyCapForPeriodPerPeriod) {
                                    throw new Exception("isCampaignIdFrequencyAvailable: frequency period is invalid");
                                }
                                isCampaignIdFrequencyAvailable = true;
                                throw new Exception("isCampaignIdFrequencyAvailable: frequency is valid");
                            } else {
                                // Outside the window, the display is allowed without reading the
                                // group count, and the count itself is not changed here.
                                isCampaignIdFrequencyAvailable = true;
                                throw new Exception("isCampaignIdFrequencyAvailable: frequency is valid");
                            }
                        } else {
                            isCampaignIdFrequencyAvailable = true;
                            throw new Exception("isCampaignIdFrequencyAvailable: frequency is valid");
                        }
                    }
                } else {
                    // Shared campaigns apply the same per-user and period tests to the first row,
                    // without comparing any user id.
                    if ((frequencyCapPerUser != 0) && currentCapPerUser >= frequencyCapPerUser) {
                        throw new Exception("isCampaignIdFrequencyAvailable: frequency perUser is invalid");
                    }

                    if ((frequencyCapForPeriodPerPeriod != 0)) {
                        if ((lastGroupStartTime + (frequencyCapForPeriodInMinutes * millisPerMinute)) >= currentTime) {
                            if (lastGroupCount >= frequencyCapForPeriodPerPeriod) {
                                throw new Exception("isCampaignIdFrequencyAvailable: frequency period is invalid");
                            }
                            isCampaignIdFrequencyAvailable = true;
                            throw new Exception("isCampaignIdFrequencyAvailable: frequency is valid");
                        } else {
                            isCampaignIdFrequencyAvailable = true;
                            throw new Exception("isCampaignIdFrequencyAvailable: frequency is valid");
                        }
                    } else {
                        isCampaignIdFrequencyAvailable = true;
                        throw new Exception("isCampaignIdFrequencyAvailable: frequency is valid");
                    }
                }
            }
        } catch (Exception e) {
            // Every outcome, valid or not, arrives here as an exception and is logged at warning
            // level; the flag set before the throw is what the method returns.
            AbxLog.w(e.toString(), true);
        } finally {
            CursorUtils.close(cursor);
        }
        return isCampaignIdFrequencyAvailable;
    }

    /**
     * Decides whether the campaign may show now. It first reads the campaign's blocked day from
     * UnAvailableTimeTable. From the InAppMessage row it then works out the current weekday and
     * minute of day, rejects a blocked day, and checks the start and end datetimes. Finally it
     * needs an AvailableTime row covering that day and minute. A failed step throws, is logged,
     * and leaves the result false. Passing the blocked-day test also clears the stored day.
     */
    public boolean isCampaignIdTimeAvailable(final String campaignId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String activeUserId = SelveDexFacade.getSelvedexId();
        boolean isCampaignIdTimeAvailable = false;
        final String selectQuery =
                "SELECT TimezoneOffset, TimezoneType, StartDateTime, EndDateTime"
                        + " FROM InAppMessage"
                        + " WHERE CampaignId = ?";

        final String selectQueryForUnavailableTime =
                "SELECT UnavailableDay, UnavailableTime, UnavailableIdentifierType, UnavailableUserId"
                        + " FROM UnAvailableTimeTable"
                        + " WHERE CampaignId = ?";
        final String[] queryArgs = new String[]{String.valueOf(campaignId)};
        long currentTime = System.currentTimeMillis();
        Cursor cursor = db.rawQuery(selectQuery, queryArgs);
        // Both cursors are opened before the try and are closed in the finally block at the end.
        Cursor unavailableTimeCursor = db.rawQuery(selectQueryForUnavailableTime, queryArgs);
        String dayEventIn = null;
        long timeEventIn = 0;
        try {
            // Rows for other users are ignored; when several rows qualify, the last one read sets
            // the blocked day and time.
            while (unavailableTimeCursor.moveToNext()) {
                String unavailableIdentifierType = unavailableTimeCursor.getString(unavailableTimeCursor.getColumnIndex("UnavailableIdentifierType"));
                String postActiveUserId = unavailableTimeCursor.getString(unavailableTimeCursor.getColumnIndex("UnavailableUserId"));
                // This loop sits outside the inner try, so an exception here leaves the method
                // after the cursors are closed, instead of returning false.
                if (unavailableIdentifierType.equals("user_id")) {
                    if ((activeUserId != null) && activeUserId.equals(postActiveUserId)) {
                        dayEventIn = unavailableTimeCursor.getString(unavailableTimeCursor.getColumnIndex("UnavailableDay"));
                        timeEventIn = unavailableTimeCursor.getLong(unavailableTimeCursor.getColumnIndex("UnavailableTime"));
                    }
                } else {
                    dayEventIn = unavailableTimeCursor.getString(unavailableTimeCursor.getColumnIndex("UnavailableDay"));
                    timeEventIn = unavailableTimeCursor.getLong(unavailableTimeCursor.getColumnIndex("UnavailableTime"));
                }
            }
            try {
                // No InAppMessage row for the campaign means false; only the first row is read.
                if (!cursor.moveToNext()) {
                    throw new Exception("isCampaignIdTimeAvailable: campaignId dateTime inAvailable");
                }
                long startDateTime = cursor.getLong(cursor.getColumnIndex("StartDateTime"));
                long endDateTime = cursor.getLong(cursor.getColumnIndex("EndDateTime"));
                String timezoneType = cursor.getString(cursor.getColumnIndex("TimezoneType"));
                int timezoneOffset = cursor.getInt(cursor.getColumnIndex("TimezoneOffset"));
                String currentDay;//ex) Fri
                String currentMin;//minutes from 0 to 1440(60*24)

                //get currentMin, currentDay based on current local time
                if (timezoneType.equals("Global")) {
                    // now is read in UTC, and the hour offset is added to its hour field when the
                    // minute is computed.
                    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    //UTCDay
                    SimpleDateFormat sdf = new SimpleDateFormat("EE", Locale.ENGLISH);
                    // The weekday formatter is pinned to UTC, so the offset is applied by shifting
                    // the millisecond time that is passed to format.
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Global campaigns use UTC shifted by an offset in whole hours. For example,
                    // offset 9 at 20:00 UTC gives day +1 and minute (29 * 60) % 1440 = 300, and
                    // offset -9 at 03:00 UTC gives minute 1080 of the day before.
                    currentDay = sdf.format(System.currentTimeMillis() + (timezoneOffset * 3600 * 1000));
                    //UTCMinute
                    currentMin = Integer.toString((((now.get(Calendar.HOUR_OF_DAY) + timezoneOffset) * 60 + now.get(Calendar.MINUTE)) % 1440 + 1440) % 1440);

                } else if (timezoneType.equals("Local")) {

                    // Local campaigns use the device's default time zone and ignore
                    // timezoneOffset; for example, 14:25 gives minute 14 * 60 + 25 = 865.
                    Calendar now = Calendar.getInstance();
                    //LocalDay
                    SimpleDateFormat sdf = new SimpleDateFormat("EE", Locale.ENGLISH);
                    currentDay = sdf.format(System.currentTimeMillis());
                    //LocalMinute
                    currentMin = Integer.toString(now.get(Calendar.MINUTE) + now.get(Calendar.HOUR_OF_DAY) * 60);
                } else {
                    // Any timezone type other than Global or Local ends the check with false; a
                    // null type throws at the first equals and is caught the same way.
                    throw new Exception("isCampaignIdTimeAvailable: invalid timezoneOffset: " + timezoneOffset);
                }

                //the campaign stays closed on the day stored as unavailable
                if (currentDay.equals(dayEventIn)) {
                    // When the current weekday equals the stored blocked day, the campaign stays
                    // closed until the day changes.
                    throw new Exception("isCampaignIdTimeAvailable: one day close ");
                } else {
                    // Any other day clears the stored block on every row of the campaign, even
                    // when a later check in this method fails.
                    updateUnavailableTime(campaignId, "", 0);//reset UnAvailableTime
                }

                // An EndDateTime of 0 is treated as having no end, so only the start bound
                // applies.
                if (currentTime < startDateTime) {//currentTime is before start time
                    throw new Exception("isCampaignIdTimeAvailable: currentTimeMillis is earlier than startDateTime");
                } else if (endDateTime < currentTime && endDateTime != 0) {//currentTime is over end time
                    throw new Exception("isCampaignIdTimeAvailable: currentTimeMillis over endDateTime");
                }


                //valid if currentDay, currentMin exist in AvailableTime table
                if (currentDay.equals("Thu")) {
                    // AvailableTime rows are matched against Thur for Thursday, while the EE
                    // formatter gives Thu, so the name is rewritten before the query.
                    currentDay = "Thur";
                }//Thursday
                AbxLog.d("currentDay: " + currentDay + ", currentMin: " + currentMin, true);
                String selectQueryForAvailableTime =
                        "SELECT * FROM AvailableTime"
                                + " WHERE AvailableTime.CampaignId = ? "
                                + " AND (AvailableTime.Day = '" + currentDay + "' "
                                + "AND AvailableTime.StartMin <= " + currentMin + " "
                                + "AND AvailableTime.EndMin >= " + currentMin
                                + " OR AvailableTime.Day = 'all')";

                // The day and minute are concatenated into the SQL. The parentheses make the
                // campaign id apply to both alternatives: a row for today whose StartMin to EndMin
                // holds the minute, or any "all" row. Example: a Mon row of 540 to 1080 matches at
                // minute 600 on Monday but not at 1100.
                try (Cursor availableTimeCursor = db.rawQuery(selectQueryForAvailableTime, queryArgs)) {
                    // Any one matching row makes the campaign available.
                    isCampaignIdTimeAvailable = availableTimeCursor.moveToNext();
                }
            } catch (Exception e) {
                AbxLog.w(e.toString(), true);
            }
        } finally {
            // Closed here whether the method returns normally or leaves through an exception.
            CursorUtils.close(cursor);
            CursorUtils.close(unavailableTimeCursor);
        }
        return isCampaignIdTimeAvailable;
    }

    /**
     * Get a In-App Message of the event name.
     *
     * @param eventName  event name
     */
    public DfnInAppMessage getInAppMessageByEventName(String eventName) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Keyed by campaign id, so several inappevent triggers of one campaign for this event
        // collapse into one entry; the last row read sets its priority and update time.
        HashMap<String, Pair<Long, Long>> triggers = new HashMap<>();
        {
            String selectQuery =
                    "SELECT Triggers.CampaignId, Triggers.Priority, InAppMessage.LastUpdatedTime"
                            + " FROM Triggers"
                            + " JOIN InAppMessage ON Triggers.CampaignId = InAppMessage.CampaignId"
                            + " WHERE Triggers.EventName = ? "
                            + "AND Triggers.Type = 'inappevent'";
            AbxLog.d("getCampaignIdFromTriggerEventName query:" + selectQuery, true);
            // The join leaves out triggers whose campaign has no InAppMessage row.
            try (Cursor triggersCursor = db.rawQuery(selectQuery, new String[]{String.valueOf(eventName)})) {
                while (triggersCursor.moveToNext()) {
                    triggers.put(triggersCursor.getString(triggersCursor.getColumnIndex("CampaignId")),
                            new Pair<Long, Long>(triggersCursor.getLong(triggersCursor.getColumnIndex("Priority")),
                                    triggersCursor.getLong(triggersCursor.getColumnIndex("LastUpdatedTime"))));
                }
            }
        }
        // Campaign ids come back with the highest priority first, ties ordered by the newest
        // LastUpdatedTime first.
        ArrayList<String> triggersListByPrior = sortCampaignIdsByValue(triggers);
        for (String validCampaignId : triggersListByPrior) {
            // The time test runs first and can write to UnAvailableTimeTable; a missing message is
            // skipped before the frequency test.
            if (isCampaignIdTimeAvailable(validCampaignId)) {//time test
                DfnInAppMessage inAppMessage = getInAppMessageByCampaignId(validCampaignId);

                if (inAppMessage == null) {
                    AbxLog.d("getInAppMessageByCampaignId Fail, campaignId = " + validCampaignId, true);
                    continue;
                }
                if (isCampaignIdFrequencyAvailable(validCampaignId)) {//frequency test
                    AbxLog.d("getInAppMessageByCampaignId Success, campaignId = " + validCampaignId, true);//success to get In-App Message
                    // The first campaign that passes both tests wins; later candidates are not
                    // examined.
                    return inAppMessage;
                }
            }
        }
        AbxLog.d("getInAppMessageByCampaignId Fail, No Valid InAppMessage", true);
        // Reached when the event has no triggers or no candidate passes both tests.
        return null;
    }

    /**
     * Sorts triggers by priority.
     *
     * @param map  triggers
     */
    public ArrayList<TriggerEventEntry> sortTriggersByPriority(HashMap<TriggerEventEntry, Pair<Long, Long>> map) {
        ArrayList<TriggerEventEntry> list = new ArrayList<TriggerEventEntry>(map.keySet());
        // A higher Priority sorts first, and equal priorities put the larger LastUpdatedTime
        // first. Example: pairs (2, 100), (5, 50) and (5, 80) sort as (5, 80), (5, 50), (2, 100).
        // A missing pair is logged and compared as 1.
        Collections.sort(list, (o1, o2) -> {
            Pair<Long, Long> pair1 = map.get(o1);
            Pair<Long, Long> pair2 = map.get(o2);
            if (pair1 != null && pair2 != null) {
                if (pair1.first.equals(pair2.first)) {//first is priority
                    return Long.compare(pair2.second, pair1.second);//if same priority, newer first
                } else {
                    return ((pair1.first < pair2.first) ? 1 : -1);//highest priority first
                }
            } else {
                AbxLog.e("sorMapByValue null value error", true);
                return 1;
            }
        });
        return list;
    }

    /**
     * Sorts IDs by priority.
     *
     * @param map  triggers
     * @return sorted campaign IDs
     */
    public ArrayList<String> sortCampaignIdsByValue(HashMap<String, Pair<Long, Long>> map) {
        ArrayList<String> list = new ArrayList<String>(map.keySet());
        // Same ordering as sortTriggersByPriority, applied to campaign id keys, with priority as
        // the pair's first value and update time as its second.
        Collections.sort(list, (o1, o2) -> {
            Pair<Long, Long> pair1 = map.get(o1);
            Pair<Long, Long> pair2 = map.get(o2);
            if (pair1 != null && pair2 != null) {
                if (pair1.first.equals(pair2.first)) {//first is priority
                    return Long.compare(pair2.second, pair1.second);//if same priority, newer first
                } else {
                    return ((pair1.first < pair2.first) ? 1 : -1);//highest priority first
                }
            } else {
                AbxLog.e("sorMapByValue null value error", true);
                return 1;
            }
        });
        return list;
    }

    /**
     * Updates the unavailable time.
     */
    public void updateUnavailableTime(String campaignId, String day, long availableTime) {
        // The update matches every row of the campaign, whatever its user;
        // isCampaignIdTimeAvailable calls it with "" and 0 to clear the blocked day.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put("UnavailableDay", day);
        newValues.put("UnavailableTime", availableTime);
        db.update("UnAvailableTimeTable", newValues, "CampaignId= ? ", new String[]{campaignId});
    }

    /**
     * Inserts an available time.
     */
    public void insertAvailableTime(String campaignId, String day, int startMin, int endMin, String identifierType) {
        // These rows are what isCampaignIdTimeAvailable queries by Day, StartMin and EndMin; day
        // "all" accepts any minute.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("Day", day);
        values.put("StartMin", startMin);
        values.put("EndMin", endMin);
        values.put("AvailableIdentifierType", identifierType);

        long newRowId = db.insertWithOnConflict("AvailableTime", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (newRowId == -1)
            AbxLog.d("insert to AvailableTimeTable fail", true);
        else
            AbxLog.d("Insert Success, newRowId in AvailableTimeTable : " + newRowId, true);
    }

    /**
     * Inserts the current frequency info into the local database.
     * @param campaignId  campaign ID
     * @param capPerSession  cap per session
     * @param capPerUser  cap per user
     * @param groupStartTime  start time of the group
     * @param groupCount  count of the last group
     * @param identifierType  type of user identifier
     * @param userId  active user ID
     * @param endDatetime  end time
     */
    public void insertCurrentFrequency(String campaignId, int capPerSession, int capPerUser,
                                long groupStartTime, int groupCount, String identifierType,
                                String userId, long endDatetime) {
        // Counters are stored as given; insertApiResponse passes zeros for a campaign it has not
        // seen before.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("CurrentFrequencyCapPerSession", capPerSession);
        values.put("CurrentFrequencyCapPerUser", capPerUser);
        values.put("FrequencyLastGroupStartTime", groupStartTime);
        values.put("FrequencyLastGroupCount", groupCount);
        values.put("FrequencyIdentifierType", identifierType);
        values.put("FrequencyEndDateTime", endDatetime);
        // A null or empty userId is stored as "", matching the "" that insertApiResponse binds
        // when it looks up user_id rows without a user.
        if (CommonUtils.isNullOrEmpty(userId)) {
            values.put("FrequencyUserId", "");
        } else {
            values.put("FrequencyUserId", userId);
        }

        long newRowId = db.insertWithOnConflict("CurrentFrequency", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (newRowId == -1)
            AbxLog.d("insert to CurrentFrequencyCapTable fail", true);
        else
            AbxLog.d("Insert Success, newRowId in CurrentFrequencyCapTable : " + newRowId, true);
    }

    /**
     * Delete all available time.
     */
    public void deleteAllAvailableTime() {
        // Removes every time slot, shared and user-scoped alike, unlike
        // deleteAllUserAvailableTime.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int countDeleted = db.delete("AvailableTime", null, null);
        AbxLog.d("deleteAllAvailableTimeTable: Deleted row count = " + countDeleted, true);
    }

    /**
     * Gets the In-App Message of the event and event properties.
     *
     * @param inAppEventName  name of the In-App event
     * @param eventProperties  event property
     */
    public DfnInAppMessage getInAppMessageByEventAndProperties(String inAppEventName, JSONObject eventProperties) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Keyed by TriggerEventEntry, so each trigger row can keep its own evt_properties; how
        // duplicate rows merge depends on that class's equality.
        HashMap<TriggerEventEntry, Pair<Long, Long>> triggers = new HashMap<>();
        {
            String selectQuery =
                    "SELECT Triggers.CampaignId, Triggers.Type, Triggers.EventName, Triggers.Priority, Triggers.evt_properties, InAppMessage.LastUpdatedTime"
                            + " FROM Triggers"
                            + " JOIN InAppMessage"
                            + " ON Triggers.CampaignId = InAppMessage.CampaignId"
                            + " WHERE Triggers.EventName = ? "
                            + "AND Triggers.Type = 'inappevent'";

            AbxLog.d("getTriggersByEventName query:" + selectQuery, true);
            // Only inappevent triggers with this event name that also have an InAppMessage row are
            // read.
            try (Cursor triggersCursor = db.rawQuery(selectQuery, new String[]{String.valueOf(inAppEventName)})) {
                while (triggersCursor.moveToNext()) {
                    TriggerEventEntry triggerEntry = new TriggerEventEntry(
                            triggersCursor.getString(triggersCursor.getColumnIndex("CampaignId")),
                            triggersCursor.getString(triggersCursor.getColumnIndex("Type")),
                            triggersCursor.getString(triggersCursor.getColumnIndex("EventName")),
                            triggersCursor.getInt(triggersCursor.getColumnIndex("Priority")),
                            triggersCursor.getString(triggersCursor.getColumnIndex("evt_properties")),
                            triggersCursor.getLong(triggersCursor.getColumnIndex("LastUpdatedTime")));

                    //cache
                    triggers.put(triggerEntry, new Pair<>(triggersCursor.getLong(triggersCursor.getColumnIndex("Priority")),
                            triggersCursor.getLong(triggersCursor.getColumnIndex("LastUpdatedTime"))));
                }
            }
        }

        // Sorted like the campaign ids in getInAppMessageByEventName: priority first, then the
        // newest update time.
        ArrayList<TriggerEventEntry> triggersListByPrior = sortTriggersByPriority(triggers);
        // No triggers for the event returns null before any property, time or frequency check.
        if (CommonUtils.isNullOrEmpty(triggersListByPrior)) {
            return null;
        }

        ArrayList<TriggerEventEntry> validEventPropertiesTriggers = new ArrayList<>();
        for (TriggerEventEntry mapEntry : triggersListByPrior) {
            // Filtering keeps the sorted order, so the first entry that passes below is still the
            // highest ranked.
            if (mapEntry.matches(eventProperties)) {
                validEventPropertiesTriggers.add(mapEntry);
            }
        }
        if (CommonUtils.isNullOrEmpty(validEventPropertiesTriggers)) {
            return null;
        }

        for (TriggerEventEntry entry : validEventPropertiesTriggers) {
            String campaignId = entry.campaignId;
            if (isCampaignIdTimeAvailable(campaignId)) {
                if (isCampaignIdFrequencyAvailable(campaignId)) {
                    // The first entry passing both tests decides the result; a null from the
                    // message lookup is returned as is rather than trying the next entry.
                    return getInAppMessageByCampaignId(campaignId);
                }
            }
        }
        return null;
    }

    /**
     * Get the In-App Message based on the campaign ID.
     *
     * @param campaignId campaign ID
     * @return an In-App Message
     */
    public DfnInAppMessage getInAppMessageByCampaignId(String campaignId) {
        // The result stays null when no row has this campaign id.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        DfnInAppMessage inAppMessage = null;

        Cursor cursor = db.query(
                "InAppMessage",
                new String[]{
                    "CampaignId",
                    "TimezoneOffset",
                    "TimezoneType",
                    "Type",
                    "Position",
                    "html",
                    "BgStyleBgColor",
                    "BgStyleOverlayColor",
                    "StartDateTime",
                    "EndDateTime",
                    "ExternalAttr",
                    "ExtConfig",
                    "InAppIdentifierType"
                },
                "CampaignId = ? ",
                new String[]{campaignId},
                null,
                null,
                null
        );
        // Only the first row is used. Triggers are not loaded here, and the message gets an empty
        // list; getTriggers reads them separately.
        if (cursor.moveToNext()) {
            inAppMessage = new DfnInAppMessage(
                    campaignId,
                    cursor.getString(cursor.getColumnIndex("Type")),
                    cursor.getString(cursor.getColumnIndex("Position")),
                    cursor.getString(cursor.getColumnIndex("InAppIdentifierType")),
                    cursor.getString(cursor.getColumnIndex("html")),
                    cursor.getString(cursor.getColumnIndex("BgStyleBgColor")),
                    cursor.getString(cursor.getColumnIndex("BgStyleOverlayColor")),
                    cursor.getLong(cursor.getColumnIndex("StartDateTime")),
                    cursor.getLong(cursor.getColumnIndex("EndDateTime")),
                    cursor.getString(cursor.getColumnIndex("ExternalAttr")),
                    cursor.getString(cursor.getColumnIndex("ExtConfig")),
                    new ArrayList<>());
        }
        // Closed after the row has been copied into the message, so the returned object no longer
        // depends on the cursor.
        CursorUtils.close(cursor);
        return inAppMessage;
    }
}
