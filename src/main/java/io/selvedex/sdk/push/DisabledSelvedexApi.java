/*
 * Stands in for the SDK facade once the SDK has been switched off. Almost every method only logs a
 * warning with the shared disabled message, and when a completion or listener is given it answers
 * at once with a failure or an empty result. The constructor logs the reason and keeps the
 * container and repository, which only three methods use. checkInstallReferrer still fetches the
 * install referrer and hands off to the event dispatcher. deleteUserData and restartSDK still
 * build an initialize request and send it through ApiConnection, so a disabled instance can still
 * reach the server for those two operations.
 */
package io.selvedex.sdk.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.selvedex.api.SelveDexFacade;

import results.ErrorResult;
import results.SetCiProfileResult;
import results.SetSubscriptionStatusResult;
import results.SubscriptionStatusResult;

import io.selvedex.sdk.core.AppComponent;
import io.selvedex.sdk.core.ComponentContainer;
import io.selvedex.sdk.core.InstallReferrerFetcher;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.UserPropertyEvent;
import io.selvedex.sdk.domain.model.InitializeRequest;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.ResultCallback;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.settings.SettingUpdate;
import io.selvedex.sdk.builder.SdkInitializer;
import io.selvedex.sdk.network.ApiClient;
import io.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.repository.Repository;
import io.selvedex.sdk.event.EventRequest;
import io.selvedex.sdk.preferences.DeleteUserDataHandler;
import io.selvedex.sdk.preferences.PreferenceStore;
import io.selvedex.sdk.preferences.RepositoryImpl;
import io.selvedex.sdk.preferences.RestartSdkHandler;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DisabledSelvedexApi implements SdkFacade {
    /**
     * Used only by checkInstallReferrer, which casts it to AppComponent to get the context and the
     * event dispatcher.
     */
    public final ComponentContainer container;
    /**
     * Used only by deleteUserData and restartSDK, which cast it to RepositoryImpl to reach its
     * component and its initialize method.
     */
    public final Repository repository;

    public DisabledSelvedexApi(String reason, ComponentContainer container, Repository repository) {
        // The reason is only logged and never stored, so every later call behaves the same
        // whatever the reason was.
        AbxLog.d("ABX SDK가 Disabled 되었습니다. 이유는 = " + reason, true);
        this.container = container;
        this.repository = repository;
    }

    @Override
    public void initialize(Context context, String appKey, String secretKey, ResultCallback<String> callback) {
        AbxLog.w("initialize-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
        // The callback is dereferenced without a null check, unlike the completions further down,
        // so callers must pass a non-null callback to receive this FAILURE.
        callback.onResult(ResultCallback.ResultStatus.FAILURE,
            "Disabled된 ABX SDK의 Method가 호출되었습니다.");
    }

    @Override
    public Boolean saveUserPropertyWithoutEvent(UserPropertyEvent event) {
        AbxLog.w("saveUserPropertyWithoutEvent-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
        // Returns null rather than TRUE or FALSE, so a caller must check for null before unboxing
        // the result into a boolean.
        return null;
    }

    @Override
    public void stop() {
        AbxLog.w("onPause-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void flushAllEvents(Completion<Result<Empty>> completion) {
        // A null completion is allowed and only the log line runs. Otherwise the error is handed
        // over synchronously on the caller's thread before the warning is logged, and the other
        // completion-taking methods below follow the same order.
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("flushAllEvents-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void getUserId(Completion<Result<String>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("getUserId-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void checkInstallReferrer() {
        // This still runs while disabled. It requires the container to be an AppComponent and its
        // eventDispatcher to be an EventDispatcher, or the casts throw.
        InstallReferrerFetcher installReferrerFetcher = new InstallReferrerFetcher(((AppComponent) container).context, container);
        // When canFetch is false the method returns without logging anything and without touching
        // the dispatcher.
        if(installReferrerFetcher.canFetch()) {
            installReferrerFetcher.startFetch(false);
            installReferrerFetcher.setListener(new InstallReferrerFetcher.ReferrerListener() {
                @Override
                public void onReferrerReceived(HashMap<String, Object> referrerData, InstallReferrerFetcher fetcher) {
                    AbxLog.d("getInstallReferrer success: " + referrerData.toString(), true);
                    // The fetcher's connection is closed before the dispatcher is told. The
                    // referrer map is only logged here and is not passed to handleInstallReferrer.
                    fetcher.disconnect();
                    ((EventDispatcher) ((AppComponent) DisabledSelvedexApi.this.container).eventDispatcher).handleInstallReferrer();
                }
            });
        }
    }

    @Override
    public void onPause() {
        AbxLog.w("clearUserProperty-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void clearSyncedActionHistory(Completion<Result<Empty>> completion) {
        // As in flushAllEvents, nothing is cleared, and the completion only learns of the disabled
        // state.
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("clearSyncedActionHistoryInLocalDB-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void saveUserProperty(UserPropertyEvent event) {
        // The property is dropped rather than kept for a later restart, because no field stores
        // it.
        AbxLog.w("saveUserProperty-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void login(String userId, Completion<Result<Response>> completion) {
        // Like logout, this answers a given completion with the disabled error.
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("login-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void getSdkInfo(Completion<Result<Response>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("getSdkInfo-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void logEvent(EventRequest event) {
        // The event is discarded and nothing is queued, so events logged while disabled are lost.
        AbxLog.w("logEvent-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void logout(Completion<Result<Response>> completion) {
        if (CommonUtils.notNull(completion)) {
            // logout and login give the same error result, so a caller cannot tell the two apart
            // from the response.
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("logout-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void shutdown() {
        AbxLog.w("deleteAllInAppMessageDBContents-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void resume() {
        AbxLog.w("clearAllActionHistoryInLocalDB-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void logEvents(String eventName, String group, List<JSONObject> pages) {
        // Every page in the list is dropped together, whatever its size, including an empty or
        // null list, since the list is never read.
        AbxLog.w("logSameEventWithPaging-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void detachActivity(Activity activity) {
        AbxLog.w("deeplink-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void start() {
        AbxLog.w("runOnIdleTime-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void attachActivity(Activity activity) {
        AbxLog.w("onResume-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void handleIntent(Intent intent) {
        AbxLog.w("deeplinkWithIntent-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void putDataRegistry(SettingUpdate update) {
        AbxLog.w("putDataRegistry-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    /**
     * This still makes a real network request while disabled. Settings must be a RepositoryImpl.
     */
    @Override
    public void deleteUserData(String appKey, ResultCallback<String> callback) {
        AbxLog.d("Delete user data api called!", true);
        // The cast runs before the try, so a repository of another type throws ClassCastException
        // to the caller instead of reaching the callback.
        final RepositoryImpl repository = (RepositoryImpl) this.repository;

        try {
            // The request is built in DELETE mode by a new SdkInitializer, while restartSDK
            // obtains its request from repository.initialize instead.
            InitializeRequest request = new SdkInitializer(repository.component, appKey, InitializeRequest.InitializeMode.DELETE).create();
            ApiClient apiClient = ((AppComponent) repository.component).apiClientBuilder().post(request);

            // On the normal path this method reports nothing itself: the outcome goes to the
            // callback only through DeleteUserDataHandler, which is given the repository and the
            // callback.
            new ApiConnection<>(new DeleteUserDataHandler(repository, callback), null)
                .execute(apiClient);

        } catch (Exception e) {
            // Any exception thrown while building, posting or starting the request is passed to
            // the callback as FAILURE, with the exception's toString as the message.
            AbxLog.e("Delete API Request Error: ", e, true);
            callback.onResult(ResultCallback.ResultStatus.FAILURE, e.toString());
        }
    }

    /**
     * Like deleteUserData, this makes a real request. enableAdIdTracking is passed to
     * RestartSdkHandler, which acts on the response.
     */
    @Override
    public void restartSDK(String appKey, boolean enableAdIdTracking, ResultCallback<String> callback) {
        AbxLog.d("Restart SDK api called!", true);
        // As in deleteUserData, the cast sits outside the try, so a wrong repository type throws
        // to the caller rather than reporting FAILURE.
        final RepositoryImpl repository = (RepositoryImpl) this.repository;
        try {
            // The request comes from the repository's own initialize(appKey), not from a
            // DELETE-mode SdkInitializer.
            InitializeRequest request = repository.initialize(appKey);
            ApiClient apiClient = ((AppComponent) repository.component).apiClientBuilder().post(request);

            new ApiConnection<>(new RestartSdkHandler(repository, enableAdIdTracking, callback), null)
                .execute(apiClient);

        } catch (Exception e) {
            AbxLog.e("Restart API Request Error: ", e, true);
            callback.onResult(ResultCallback.ResultStatus.FAILURE, e.toString());
        }
    }

    @Override
    public void fetchActionHistoryFromServer(String deviceSalt, ActionHistoryIdType idType, List<String> groups, Completion<Result<List<ActionHistory>>> completion) {
        // Neither the server nor the local store is queried, so deviceSalt, idType and groups have
        // no effect.
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("fetchActionHistoryFromServer-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void setUserName(String userName) {
        AbxLog.w("insertPushData-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void getActionHistory(int startIndex, int pageSize, List<String> groups, Completion<Result<List<ActionHistory>>> completion) {
        // Paging arguments are ignored, so any startIndex or pageSize gives the same error.
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("getActionHistory-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void getAllActionHistory(List<String> ids, Completion<Result<List<ActionHistory>>> completion) {
        if (CommonUtils.notNull(completion)) {
            // The ids list is never read, so an empty or null list gets the same error as a full
            // one.
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("getAllActionHistory-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void deleteActionHistory(String deviceSalt, String historyId, long timestamp, Completion<Result<Empty>> completion) {
        if (CommonUtils.notNull(completion)) {
            // Nothing is deleted, whatever the history id or timestamp.
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("deleteActionHistory-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void deleteAllActionHistory(String deviceSalt, ActionHistoryIdType idType, Completion<Result<Empty>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("deleteAllActionHistory-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void fetchInAppMessage(boolean forceUpdate, Completion<Result<Empty>> completion) {
        if (CommonUtils.notNull(completion)) {
            // forceUpdate has no effect, and no in-app messages are fetched either way.
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("fetchInAppMessage-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("getAllInAppMessage-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void respondWithEmptyList(SelveDexFacade.InAppMessagesListener listener) {
        // Unlike the completion-based methods, this one answers with a new empty list rather than
        // an error, so the listener sees no messages instead of a failure.
        if (CommonUtils.notNull(listener)) {
            listener.onInAppMessagesReceived(new ArrayList<>());
        }
        AbxLog.w("getAllSelfServeInAppMessagesDisabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void openInAppMessage(String inAppId, Completion<Result<Empty>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("openInAppMessage-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void fetchUserProfile(String userId, SelveDexFacade.PurchaseListener listener, PreferenceStore store) {
        if (CommonUtils.notNull(listener)) {
            // The listener receives an ErrorResult built from -1 and the UNKNOWN_ERROR code, and
            // the store argument is not read.
            listener.onPurchaseResult(new ErrorResult(-1,
                ErrorResult.ErrorCode.UNKNOWN_ERROR.getCode()));
        }
        AbxLog.w("requestGetAttributionData-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void getSubscriptionStatus(SelveDexFacade.EventListener listener, PreferenceStore store) {
        if (CommonUtils.notNull(listener)) {
            // The result is built from the pair -1 and -255. setSubscriptionStatus and
            // setCiProperty send the same pair, each in its own result type.
            listener.onEventReceived(new SubscriptionStatusResult(-1,
                -255));
        }
        AbxLog.w("getSubscriptionStatus-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void setSubscriptionStatus(SubscriptionStatus status, SelveDexFacade.SubscriptionListener listener, PreferenceStore store) {
        if (CommonUtils.notNull(listener)) {
            // The requested status is not applied anywhere, and the listener gets the fixed -1 and
            // -255 pair.
            listener.onSubscriptionChanged(new SetSubscriptionStatusResult(-1,
                -255));
        }
        AbxLog.w("setSubscriptionStatus-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void setCiProperty(String key, String value, SelveDexFacade.UserIdentityListener listener, PreferenceStore store) {
        if (CommonUtils.notNull(listener)) {
            // The key and value are not stored, and the listener gets the same -1 and -255 pair as
            // the subscription methods.
            listener.onUserIdentityResult(new SetCiProfileResult(-1,
                -255));
        }
        AbxLog.w("setCiProperty-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }
}
