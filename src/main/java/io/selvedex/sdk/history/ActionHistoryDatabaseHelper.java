/*
 * Keeps action-history entries in one local SQLite table and reads them back as ActionHistory
 * models. Entries are written one at a time, keyed by HistoryId. They are read either as pages
 * ordered by time stamp or by a list of ids, and removed by id plus time stamp. Both reads go
 * through the private query method, which turns each row into a model. A separate
 * SharedPreferences file receives the value passed to saveLastServerTimeStamp, while
 * getLastServerTimeStamp computes its result from the synced rows in the table.
 */
package io.selvedex.sdk.history;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.domain.model.ActionHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the local action-history (inbox) database: one ActionHistory table, with the schema that
 * RepositoryImpl.restartSdk creates again after stopSdk drops it.
 */
public class ActionHistoryDatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "selvedex_actionhistory.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, and onUpgrade drops
     * every stored entry.
     */
    public static final int DATABASE_VERSION = 1;
    /**
     * IF NOT EXISTS lets this statement run again on a database that already has the table. The
     * UNIQUE HistoryId column is what the replace in insertActionHistory keys on.
     */
    static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS ActionHistory (HistoryId TEXT UNIQUE, ActionType TEXT ,"
            + "TimeStamp INT, StepId TEXT, CycleTime TEXT, Contents TEXT, CampaignRevisionNO INT, CampaignId TEXT,"
            + " GroupCode TEXT, IsServerSynced INT DEFAULT 0, IsRead INT DEFAULT 0)";
    private static final String LAST_SERVER_TIMESTAMP = "last_server_timestamp";

    /**
     * A private preferences file of its own; in this class only saveLastServerTimeStamp writes to
     * it.
     */
    private final SharedPreferences timeStamps;

    public ActionHistoryDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        timeStamps = context.getSharedPreferences("selvedex_actionhistory", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS ActionHistory");
        onCreate(db);
    }

    /** Stores one entry; an entry with the same id is replaced. */
    public void insertActionHistory(String historyId, String actionType, String contents, long timeStamp,
                                    String campaignId, int campaignRevisionNo, String stepId, String cycleTime,
                                    String groupCode, boolean isServerSynced, boolean isRead) {
        ContentValues values = new ContentValues();
        values.put("HistoryId", historyId);
        values.put("ActionType", actionType);
        values.put("TimeStamp", timeStamp);
        values.put("StepId", stepId);
        values.put("CycleTime", cycleTime);
        values.put("Contents", contents);
        values.put("CampaignRevisionNO", campaignRevisionNo);
        values.put("CampaignId", campaignId);
        values.put("GroupCode", groupCode);
        values.put("IsServerSynced", isServerSynced ? 1 : 0);
        values.put("IsRead", isRead ? 1 : 0);
        // With CONFLICT_REPLACE, a row whose HistoryId already exists is deleted and the new row
        // is inserted, so every column takes the new values, the read and synced flags included. A
        // null historyId never conflicts, since SQLite lets a UNIQUE column hold many NULLs.
        getWritableDatabase().insertWithOnConflict("ActionHistory", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The newest time stamp among the entries that came from the server, or 0 when there is none. */
    public long getLastServerTimeStamp() {
        // MAX over no matching rows still yields one row, holding NULL. The cursor is closed by
        // try-with-resources.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT MAX(TimeStamp) FROM ActionHistory WHERE IsServerSynced = 1", null)) {
            return cursor.moveToNext() ? cursor.getLong(0) : 0L;
        }
    }

    public void saveLastServerTimeStamp(long timeStamp) {
        timeStamps.edit().putLong(LAST_SERVER_TIMESTAMP, timeStamp).apply();
    }

    /** One page of entries, newest first, of the given groups (all groups when none are given). */
    public List<ActionHistory> queryActionHistories(int startIndex, int pageSize, List<String> groupCodes) {
        // Arguments must follow the order of the ? marks: group codes first, then the LIMIT value,
        // then the OFFSET value. For example, groups [A, B] with startIndex 20 and pageSize 10
        // bind [A, B, "10", "20"] and return rows 21 to 30. startIndex counts rows, not pages.
        List<String> args = new ArrayList<>();
        String where = "";
        if (groupCodes != null && !groupCodes.isEmpty()) {
            where = " WHERE GroupCode IN (" + placeholders(groupCodes.size()) + ")";
            args.addAll(groupCodes);
        }
        args.add(String.valueOf(pageSize));
        args.add(String.valueOf(startIndex));
        return query("SELECT * FROM ActionHistory" + where + " ORDER BY TimeStamp DESC LIMIT ? OFFSET ?", args);
    }

    public List<ActionHistory> queryActionHistoriesByIds(List<String> historyIds) {
        // Returns a fresh empty list without opening the database. Ids with no stored row are
        // simply absent, so the result can be shorter than the input.
        if (historyIds == null || historyIds.isEmpty()) {
            return new ArrayList<>();
        }
        return query("SELECT * FROM ActionHistory WHERE HistoryId IN (" + placeholders(historyIds.size())
                + ") ORDER BY TimeStamp DESC", historyIds);
    }

    public void deleteActionHistory(String historyId, long timeStamp) {
        // Both the id and the time stamp must match; with a different time stamp, nothing is
        // deleted.
        getWritableDatabase().delete("ActionHistory", "HistoryId = ? AND TimeStamp = ?",
                new String[]{historyId, String.valueOf(timeStamp)});
    }

    private static String placeholders(int count) {
        // A count of 3 gives "?,?,?"; a count of 0 gives an empty string.
        return String.join(",", Collections.nCopies(count, "?"));
    }

    private List<ActionHistory> query(String sql, List<String> args) {
        List<ActionHistory> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                JSONObject contents;
                try {
                    // A NULL Contents column, or text that is not JSON, becomes an empty object,
                    // so one bad row does not fail the whole read.
                    contents = new JSONObject(c.getString(c.getColumnIndexOrThrow("Contents")));
                } catch (JSONException | NullPointerException e) {
                    contents = new JSONObject();
                }
                // A flag reads back as true only when its stored value is 1.
                list.add(new ActionHistory(
                        c.getString(c.getColumnIndexOrThrow("HistoryId")),
                        c.getString(c.getColumnIndexOrThrow("ActionType")),
                        contents,
                        c.getLong(c.getColumnIndexOrThrow("TimeStamp")),
                        c.getString(c.getColumnIndexOrThrow("CampaignId")),
                        c.getInt(c.getColumnIndexOrThrow("CampaignRevisionNO")),
                        c.getString(c.getColumnIndexOrThrow("StepId")),
                        c.getString(c.getColumnIndexOrThrow("CycleTime")),
                        c.getString(c.getColumnIndexOrThrow("GroupCode")),
                        c.getInt(c.getColumnIndexOrThrow("IsServerSynced")) == 1,
                        c.getInt(c.getColumnIndexOrThrow("IsRead")) == 1));
            }
        }
        return list;
    }
}
