/*
 * Serves each SdkFacade call once initialization has succeeded, mostly by handing it to the
 * repository, to parts of the AppComponent reached through the container, or to
 * InAppMessageManager. Sessions, login, logout and property saves become EventRequest objects
 * passed to repositoryImpl().logEvent. Delete and restart post an initialize request through send,
 * and their handlers then stop or restart the SDK through RepositoryImpl. Profile, subscription
 * and CI calls build one JSON body with profileRequest and post it with post, which hands the
 * reply code and body (null on failure) to the caller's listener. container and repository must be
 * an AppComponent and a RepositoryImpl, as the casts in component and repositoryImpl require.
 */
package io.selvedex.sdk.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.selvedex.api.SelveDexFacade;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.builder.SdkInitializer;
import io.selvedex.sdk.core.AppComponent;
import io.selvedex.sdk.core.ComponentContainer;
import io.selvedex.sdk.core.InstallReferrerFetcher;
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
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.event.EventRequest;
import io.selvedex.sdk.inappview.InAppMessageManager;
import io.selvedex.sdk.network.ApiClient;
import io.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.network.ApiUrls;
import io.selvedex.sdk.preferences.DeleteUserDataHandler;
import io.selvedex.sdk.preferences.PreferenceStore;
import io.selvedex.sdk.preferences.RepositoryImpl;
import io.selvedex.sdk.preferences.RestartSdkHandler;
import io.selvedex.sdk.repository.Repository;
import io.selvedex.sdk.settings.SettingKey;
import io.selvedex.sdk.settings.SettingUpdate;
import io.selvedex.sdk.utils.CommonUtils;

import results.ErrorResult;
import results.SetCiProfileResult;
import results.SetSubscriptionStatusResult;
import results.SubscriptionStatusResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state after a successful initialization: calls go to the repository, the event writer and
 * the servers.
 */
public class RunningSdkContext implements SdkFacade {
    public final ComponentContainer container;
    public final Repository repository;

    public RunningSdkContext(ComponentContainer container, Repository repository) {
        this.container = container;
        this.repository = repository;
    }

    /**
     * The cast is made on each use, so a container of another type fails at the first call that
     * needs it, not in the constructor.
     */
    private AppComponent component() {
        return (AppComponent) container;
    }

    private RepositoryImpl repositoryImpl() {
        return (RepositoryImpl) repository;
    }

    @Override
    public void start() {
        // Only the upload trigger is started; stop and shutdown both stop it, and resume starts it
        // again.
        component().uploadTrigger.start();
    }

    @Override
    public void stop() {
        component().uploadTrigger.stop();
    }

    @Override
    public void shutdown() {
        stop();
    }

    @Override
    public void initialize(Context context, String appKey, String secretKey, ResultCallback<String> callback) {
        // A second initialization is refused at once with FAILURE, and nothing is sent.
        callback.onResult(ResultCallback.ResultStatus.FAILURE, "already initialized");
    }

    @Override
    public void logEvent(EventRequest request) {
        repositoryImpl().logEvent(request);
    }

    /** The app went to the background: the session ends, and its end_session event is sent at once. */
    @Override
    public void onPause() {
        // A plain "abx" event with no parameters; it goes through the same logEvent path as every
        // other event.
        logEvent(new EventRequest("abx", "end_session", null, 0L, 0L));
    }

    @Override
    public void attachActivity(Activity activity) {
        logEvent(new EventRequest("abx", "start_session", null, 0L, 0L));
    }

    @Override
    public void detachActivity(Activity activity) {
    }

    @Override
    public void resume() {
        start();
    }

    @Override
    public void flushAllEvents(Completion<Result<Empty>> completion) {
        // The completion receives success right after quickDispatchEvent returns, whatever that
        // call did; a null completion is skipped.
        component().eventWriter.quickDispatchEvent();
        if (CommonUtils.notNull(completion)) {
            completion.handle(Success.empty());
        }
    }

    /** Saves the properties in the user's properties. */
    @Override
    public Boolean saveUserPropertyWithoutEvent(UserPropertyEvent event) {
        // The map is fetched before the lock, but the writes happen while holding the
        // UserProperties object's monitor, the lock also used by saveUserProperty and logout.
        // Every key is written, with no limit check, and the result is always TRUE.
        Map<String, Object> properties = component().userPropertiesProvider.getUserProperties().properties;
        synchronized (component().userPropertiesProvider.getUserProperties()) {
            Iterator<String> keys = event.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                properties.put(key, event.opt(key));
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Saves the properties within the limit of property keys and logs them as an event, which
     * carries them to the server. Saves made in a row were each counted against the properties
     * stored before any of them, so the limit is applied again here.
     */
    @Override
    public void saveUserProperty(UserPropertyEvent event) {
        UserPropertyEvent kept = new UserPropertyEvent();
        Map<String, Object> properties = component().userPropertiesProvider.getUserProperties().properties;
        synchronized (component().userPropertiesProvider.getUserProperties()) {
            Iterator<String> keys = event.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A key already stored is always kept. A new key is kept only while stored plus
                // kept count stays under the limit, and kept also counts existing keys. With a
                // limit of 3, stored {a, b}, and keys arriving as b, c, d: b is kept (1 kept); c
                // fails, since 2 + 1 is not under 3; d fails too. If c arrived first, it would be
                // kept (2 + 0 < 3).
                if (properties.containsKey(key) || properties.size() + kept.length() < component().userPropertyLimits.maxPropertyKeys) {
                    try {
                        kept.put(key, event.opt(key));
                    } catch (JSONException e) {
                        AbxLog.e(e, true);
                    }
                }
            }
        }
        // Only the kept subset is stored and sent as the set_user_property parameters; dropped
        // keys are neither stored nor sent.
        saveUserPropertyWithoutEvent(kept);
        logEvent(new EventRequest("abx", "set_user_property", CommonUtils.getMapFromJSONObject(kept), 0L, 0L));
    }

    @Override
    public void getUserId(Completion<Result<String>> completion) {
        completion.handle(Success.of(repositoryImpl().getUserId()));
    }

    @Override
    public void getSdkInfo(Completion<Result<Response>> completion) {
        PreferenceStore store = component().preferenceStore;
        // Built locally, with no request: the version string is pasted into the JSON text, so an
        // unset version gives {"sdk_version":""} with code 200.
        completion.handle(Success.of(new Response(200, "{\"sdk_version\":\""
                + store.getString(SettingKey.STRING_SDK_VERSION, "") + "\"}")));
    }

    @Override
    public void checkInstallReferrer() {
        // Nothing happens unless canFetch allows it. The listener disconnects the fetcher before
        // notifying the dispatcher, and the cast needs eventDispatcher to be an EventDispatcher.
        InstallReferrerFetcher fetcher = new InstallReferrerFetcher(component().context, container);
        if (fetcher.canFetch()) {
            fetcher.setListener((referrer, f) -> {
                f.disconnect();
                ((EventDispatcher) component().eventDispatcher).handleInstallReferrer();
            });
            fetcher.startFetch(false);
        }
    }

    @Override
    public void handleIntent(Intent intent) {
    }

    @Override
    public void putDataRegistry(SettingUpdate settingUpdate) {
        // Goes through PreferenceStore.save, so the update's flush flag chooses between commit and
        // apply.
        component().preferenceStore.save(settingUpdate);
    }

    /** Login: the user id becomes the user's "abx:user_id" property and a login event is logged. */
    @Override
    public void login(String userId, Completion<Result<Response>> completion) {
        UserPropertyEvent property = new UserPropertyEvent();
        try {
            // The id is stored with a "string:" prefix: "u1" becomes "string:u1", and a null id
            // becomes "string:null".
            property.put("abx:user_id", "string:" + userId);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
        // Saved without a set_user_property event; the login event follows, and the completion
        // gets code 200 with the id as its body.
        saveUserPropertyWithoutEvent(property);
        logEvent(new EventRequest("abx", "login", null, 0L, 0L));
        if (CommonUtils.notNull(completion)) {
            completion.handle(Success.of(new Response(200, userId)));
        }
    }

    @Override
    public void logout(Completion<Result<Response>> completion) {
        // The logout event is logged first, and then both the prefixed and the plain user id
        // properties are removed under the UserProperties lock.
        logEvent(new EventRequest("abx", "logout", null, 0L, 0L));
        Map<String, Object> properties = component().userPropertiesProvider.getUserProperties().properties;
        synchronized (component().userPropertiesProvider.getUserProperties()) {
            properties.remove("abx:user_id");
            properties.remove("user_id");
        }
        if (CommonUtils.notNull(completion)) {
            completion.handle(Success.of(new Response(200, "")));
        }
    }

    /** One event per page of commerce data. */
    @Override
    public void logEvents(String eventName, String group, List<JSONObject> pages) {
        // EventRequest takes the group first and the name second, the reverse of this method's
        // parameters. Each page's fields become one event's parameters, and an empty list logs
        // nothing.
        for (JSONObject page : pages) {
            logEvent(new EventRequest(group, eventName, CommonUtils.getMapFromJSONObject(page), 0L, 0L));
        }
    }

    /** Sends the delete request; the SDK stops when it is answered. */
    @Override
    public void deleteUserData(String appKey, ResultCallback<String> callback) {
        try {
            // A failure while building or sending is passed to the callback as FAILURE with the
            // exception text; otherwise DeleteUserDataHandler answers once the server replies.
            InitializeRequest request = new SdkInitializer(container, appKey, InitializeRequest.InitializeMode.DELETE).create();
            send(request, new DeleteUserDataHandler(repositoryImpl(), callback));
        } catch (Exception e) {
            callback.onResult(ResultCallback.ResultStatus.FAILURE, e.toString());
        }
    }

    /** Sends the restart request; the SDK restarts when it is answered. */
    @Override
    public void restartSDK(String appKey, boolean enableAdIdTracking, ResultCallback<String> callback) {
        try {
            // The request body comes from RepositoryImpl.initialize; the ad id tracking flag is
            // kept only for the handler's restart.
            send(repositoryImpl().initialize(appKey), new RestartSdkHandler(repositoryImpl(), enableAdIdTracking, callback));
        } catch (Exception e) {
            callback.onResult(ResultCallback.ResultStatus.FAILURE, e.toString());
        }
    }

    private void send(InitializeRequest request, ApiConnection.ApiConnectionListener<Void> handler) {
        // The request comes from the component's api client builder; the handler receives the
        // server's answer.
        new ApiConnection<>(handler, null).execute(component().apiClientBuilder().post(request));
    }

    @Override
    public void clearSyncedActionHistory(Completion<Result<Empty>> completion) {
        repository.clearSyncedActionHistory(completion);
    }

    @Override
    public void fetchActionHistoryFromServer(String deviceSalt, ActionHistoryIdType idType, List<String> groups,
                                             Completion<Result<List<ActionHistory>>> completion) {
        // The action history calls below are passed to the repository unchanged, completion
        // included.
        repository.fetchActionHistories(deviceSalt, idType, groups, completion);
    }

    @Override
    public void setUserName(String userName) {
    }

    @Override
    public void getActionHistory(int startIndex, int pageSize, List<String> groups,
                                 Completion<Result<List<ActionHistory>>> completion) {
        repository.queryActionHistories(startIndex, pageSize, groups, completion);
    }

    @Override
    public void getAllActionHistory(List<String> ids, Completion<Result<List<ActionHistory>>> completion) {
        repository.queryActionHistoriesByIds(ids, completion);
    }

    @Override
    public void deleteActionHistory(String deviceSalt, String historyId, long timestamp, Completion<Result<Empty>> completion) {
        repository.deleteActionHistory(deviceSalt, historyId, timestamp, completion);
    }

    @Override
    public void deleteAllActionHistory(String deviceSalt, ActionHistoryIdType idType, Completion<Result<Empty>> completion) {
        repository.deleteAllActionHistory(deviceSalt, idType, completion);
    }

    @Override
    public void fetchInAppMessage(boolean forceUpdate, Completion<Result<Empty>> completion) {
        repository.fetchInAppMessage(forceUpdate, completion);
    }

    @Override
    public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
        InAppMessageManager.getInstance().getAllInAppMessage(completion);
    }

    @Override
    public void respondWithEmptyList(SelveDexFacade.InAppMessagesListener listener) {
        if (CommonUtils.notNull(listener)) {
            // An empty list is delivered, never messages; a null listener gets nothing.
            listener.onInAppMessagesReceived(new ArrayList<>());
        }
    }

    @Override
    public void openInAppMessage(String messageId, Completion<Result<Empty>> completion) {
        InAppMessageManager.getInstance().openInAppMessage(messageId, completion);
    }

    @Override
    public void fetchUserProfile(String userId, SelveDexFacade.PurchaseListener listener, PreferenceStore store) {
        if (CommonUtils.notNull(listener)) {
            // An error result is delivered at once, with no request sent.
            listener.onPurchaseResult(new ErrorResult(-1, ErrorResult.ErrorCode.UNKNOWN_ERROR.getCode()));
        }
    }

    /** Asks the profile server for the user's subscription flags. */
    @Override
    public void getSubscriptionStatus(SelveDexFacade.EventListener listener, PreferenceStore store) {
        // With null properties the body carries only appkey, user_id and adid.
        post(ApiUrls.profileUrl, profileRequest(null), (code, body) -> {
            if (CommonUtils.notNull(listener)) {
                listener.onEventReceived(new SubscriptionStatusResult(code, body));
            }
        });
    }

    /** Sends the subscription flags that are set (not UNDEFINED) to the profile server. */
    @Override
    public void setSubscriptionStatus(SubscriptionStatus status, SelveDexFacade.SubscriptionListener listener, PreferenceStore store) {
        // names and types are parallel arrays: names[i] is the JSON key for types[i], so a new
        // flag must go into both at the same index.
        String[] names = {SubscriptionStatus.INFORMATIVE_NOTIFICATION_FLAG, SubscriptionStatus.MARKETING_NOTIFICATION_FLAG,
                SubscriptionStatus.MARKETING_NOTIFICATION_FLAG_FOR_PUSH_CHANNEL, SubscriptionStatus.MARKETING_NOTIFICATION_FLAG_FOR_SMS_CHANNEL,
                SubscriptionStatus.MARKETING_NOTIFICATION_FLAG_FOR_KAKAO_CHANNEL, SubscriptionStatus.MARKETING_NOTIFICATION_AT_NIGHT_FLAG,
                SubscriptionStatus.MARKETING_NOTIFICATION_AT_NIGHT_FLAG_FOR_PUSH_CHANNEL,
                SubscriptionStatus.MARKETING_NOTIFICATION_AT_NIGHT_FLAG_FOR_SMS_CHANNEL,
                SubscriptionStatus.MARKETING_NOTIFICATION_AT_NIGHT_FLAG_FOR_KAKAO_CHANNEL};
        SubscriptionStatus.Type[] types = {status.getInformativeNotificationFlag(), status.getMarketingNotificationFlag(),
                status.getMarketingNotificationFlagForPushChannel(), status.getMarketingNotificationFlagForSmsChannel(),
                status.getMarketingNotificationFlagForKakaoChannel(), status.getMarketingNotificationAtNightFlag(),
                status.getMarketingNotificationAtNightFlagForPushChannel(), status.getMarketingNotificationAtNightFlagForSmsChannel(),
                status.getMarketingNotificationAtNightFlagForKakaoChannel()};
        JSONObject flags = new JSONObject();
        try {
            for (int i = 0; i < names.length; i++) {
                // For example, if only the marketing flag is set, the body's properties hold just
                // that one key with its string form.
                if (status.isSetAvailableSubscriptionType(types[i])) {
                    flags.put(names[i], status.getStringBySubscriptionStatus(types[i]));
                }
            }
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
        post(ApiUrls.profileUpdateUrl, profileRequest(flags), (code, body) -> {
            if (CommonUtils.notNull(listener)) {
                listener.onSubscriptionChanged(new SetSubscriptionStatusResult(code, body));
            }
        });
    }

    /** Sends one CI identity property (key and value) to the CI server. */
    @Override
    public void setCiProperty(String key, String value, SelveDexFacade.UserIdentityListener listener, PreferenceStore store) {
        // The body's properties carry exactly one key and value.
        JSONObject properties = new JSONObject();
        try {
            properties.put(key, value);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
        post(ApiUrls.ciUpdateUrl, profileRequest(properties), (code, body) -> {
            if (CommonUtils.notNull(listener)) {
                listener.onUserIdentityResult(new SetCiProfileResult(code, body));
            }
        });
    }

    /**
     * JSONObject.put with a null value removes the key, so a missing app key, user id or adid is
     * left out of the body rather than sent as null.
     */
    private JSONObject profileRequest(JSONObject properties) {
        JSONObject json = new JSONObject();
        try {
            json.put("appkey", component().preferenceStore.getString(SettingKey.STRING_APPKEY, null));
            json.put("user_id", repositoryImpl().getUserId());
            json.put("adid", component().preferenceStore.getString(SettingKey.STRING_ADID, null));
            if (properties != null) {
                json.put("properties", properties);
            }
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
        return json;
    }

    /**
     * Gives every listener the reply in (code, body) order; body is null on failure.
     */
    private interface Reply {
        void on(int code, String body);
    }

    private void post(String url, JSONObject body, Reply reply) {
        ApiClient client = new ApiClient().createRequest(url);
        // Method and body are set on the client before execute, and the body is the JSON text.
        client.method = "POST";
        client.body = body.toString();
        new ApiConnection<Void>(new ApiConnection.ApiConnectionListener<Void>() {
            @Override
            public void onSuccess(String text, int code, Void payload) {
                reply.on(code, text);
            }

            @Override
            public void onFailure(int code, Void payload) {
                // On failure the reply carries only the code; the result objects are built with a
                // null body.
                reply.on(code, null);
            }
        }, null).execute(client, false);
    }
}
