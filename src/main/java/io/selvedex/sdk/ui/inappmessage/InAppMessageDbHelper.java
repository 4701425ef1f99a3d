/*
 * Creates the in-app message schema when the database is first opened. On a version upgrade it
 * drops every table and recreates it, so stored campaigns and frequency counts are discarded, not
 * migrated. Creating the schema also clears the stored in-app message checksum through the
 * preference store, so a newly created schema never has a checksum stored with it.
 */
package io.selvedex.sdk.ui.inappmessage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.preferences.PreferenceStore;
import io.selvedex.sdk.settings.SettingKey;
import io.selvedex.sdk.settings.SettingUpdate;

/**
 * Opens the in-app message database with the five tables InAppMessageDao reads and writes. Each
 * table has the unique key its replace-on-conflict inserts rely on.
 */
public class InAppMessageDbHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "selvedex_inappmessage.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes
     * all five tables.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * IF NOT EXISTS lets onCreate run again after onUpgrade's drops without failing. The UNIQUE
     * constraints decide which row a replace-on-conflict insert overwrites, e.g. CurrentFrequency
     * keeps one row per campaign id and user id.
     */
    private static final String[] TABLES = {
            "CREATE TABLE IF NOT EXISTS InAppMessage (CampaignId TEXT UNIQUE, InAppIdentifierType TEXT, ExternalAttr TEXT,"
                    + " TimezoneOffset INT, TimezoneType TEXT, Position TEXT, Type TEXT, html TEXT, BgStyleBgColor TEXT,"
                    + " BgStyleOverlayColor TEXT, FrequencyCapPerSession INT, FrequencyCapPerUser INT,"
                    + " FrequencyCapForPeriodInMinutes INT, FrequencyCapForPeriodPerPeriod INT, StartDateTime INT,"
                    + " EndDateTime INT, LastUpdatedTime INT, ExtConfig TEXT)",
            "CREATE TABLE IF NOT EXISTS Triggers (CampaignId TEXT, Type TEXT, EventName TEXT, Priority INT,"
                    + " evt_properties TEXT, TriggersIdentifierType TEXT, UNIQUE (CampaignId, Type, EventName, evt_properties))",
            "CREATE TABLE IF NOT EXISTS AvailableTime (CampaignId TEXT, Day TEXT, StartMin INT, EndMin INT,"
                    + " AvailableIdentifierType TEXT, UNIQUE (CampaignId, Day, StartMin, EndMin))",
            "CREATE TABLE IF NOT EXISTS CurrentFrequency (CampaignId TEXT, CurrentFrequencyCapPerSession INT DEFAULT 0,"
                    + " CurrentFrequencyCapPerUser INT DEFAULT 0, FrequencyLastGroupStartTime INT DEFAULT 0,"
                    + " FrequencyLastGroupCount INT DEFAULT 0, FrequencyIdentifierType TEXT, FrequencyEndDateTime INT,"
                    + " FrequencyUserId TEXT, UNIQUE (CampaignId, FrequencyUserId))",
            "CREATE TABLE IF NOT EXISTS UnAvailableTimeTable (CampaignId TEXT, UnavailableDay TEXT, UnavailableTime INT,"
                    + " UnavailableEndDateTime INT, UnavailableIdentifierType TEXT, UnavailableUserId TEXT,"
                    + " UNIQUE (CampaignId, UnavailableUserId))"
    };

    /**
     * Used only to clear the checksum when the schema is created.
     */
    private final PreferenceStore prefs;

    public InAppMessageDbHelper(Context context, PreferenceStore prefs) {
        // SQLiteOpenHelper opens the database lazily, on the first getReadableDatabase or
        // getWritableDatabase call; onCreate or onUpgrade runs then, not here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.prefs = prefs;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL(table);
        }
        // A new, empty database must not answer the server with the checksum of campaigns it no
        // longer holds, or the server would reply "unchanged" and the tables would stay empty.
        prefs.save(new SettingUpdate(SettingKey.STRING_IN_APP_MESSAGE_CHECKSUM, null, 5,
                InAppMessageDbHelper.class.getName(), true));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This list must name every table in TABLES. A table left out would survive, and its
        // CREATE TABLE IF NOT EXISTS would then keep the old columns.
        for (String table : new String[]{"InAppMessage", "Triggers", "AvailableTime", "CurrentFrequency", "UnAvailableTimeTable"}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // Reusing onCreate means an upgrade also clears the stored checksum, just as on a fresh
        // install.
        onCreate(db);
    }
}
