/*
 * Declares the data operations the SDK's components call. The push store calls
 * savePushActionHistoryAsync with a shown push's payload. Operations that report an outcome take a
 * Completion of a Result, and the rest return nothing to the caller.
 */
package io.selvedex.sdk.repository;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

import java.util.List;

/** The SDK's data: in-app messages, action history and the stop/restart of the stored state. */
public interface Repository {
    void startTvAttributionBeacon(String dfnId);

    void fetchInAppMessage(boolean forceUpdate, Completion<Result<Empty>> completion);

    void stopSdk(boolean isServerSynced);

    void restartSdk(boolean synced, boolean enableAdIdTracking);

    /**
     * TimelinePushEventStore passes the push JSON as a string after adding the push to the local
     * store; an exception thrown here is logged by that caller, not rethrown.
     */
    void savePushActionHistoryAsync(String payload);

    void fetchActionHistories(String deviceSalt, ActionHistoryIdType idType, List<String> groupCodes,
                              Completion<Result<List<ActionHistory>>> completion);

    /**
     * Pages are chosen by a start index and a page size.
     */
    void queryActionHistories(int startIndex, int pageSize, List<String> groupCodes,
                              Completion<Result<List<ActionHistory>>> completion);

    void queryActionHistoriesByIds(List<String> ids, Completion<Result<List<ActionHistory>>> completion);

    void deleteActionHistory(String deviceSalt, String historyId, long timeStamp, Completion<Result<Empty>> completion);

    void deleteAllActionHistory(String deviceSalt, ActionHistoryIdType idType, Completion<Result<Empty>> completion);

    void clearSyncedActionHistory(Completion<Result<Empty>> completion);

    void clearActionHistoryAsync();
}
