/*
 * Removes action-history rows marked as synced to the server from the local SQLite database and
 * reports the outcome as a Result.
 */
package io.selvedex.sdk.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.preferences.PreferenceStore;

public class ActionHistoryStore {
    public Context context;
    public ActionHistoryDatabaseHelper dbHelper;

    public ActionHistoryStore(Context context, PreferenceStore preferences) {
        this.context = context;
        dbHelper = new ActionHistoryDatabaseHelper(context);
    }

    /**
     * Deletes every ActionHistory row whose IsServerSynced is 1 and logs the count. Any exception,
     * including a failure to open the database, is returned as SQLITE_QUERY_ERROR instead of being
     * thrown.
     */
    public Result<Empty> clearSyncedActionHistory() {
        try {
            // Get database.
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // Delete row from table.
            String selection = "IsServerSynced = 1";
            int deletedRows = db.delete("ActionHistory", selection, null);
            AbxLog.d("clearSyncedActionHistoryInLocalDB: Deleted row count = " + deletedRows, true);

            return Success.empty();
        } catch (Exception e) {
            return ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }
}
