/*
 * Declares the operations a facade state must answer, from initialize and lifecycle hooks through
 * event logging, user properties, action history, in-app messages and subscription calls. Results
 * come back through the Completion, ResultCallback or SelveDexFacade listener passed in rather
 * than through return values, except for saveUserPropertyWithoutEvent. InitializingSdkContext
 * implements it for the period before initialization completes.
 */
package io.selvedex.sdk.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.selvedex.api.SelveDexFacade;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.UserPropertyEvent;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.ResultCallback;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.event.EventRequest;
import io.selvedex.sdk.preferences.PreferenceStore;
import io.selvedex.sdk.settings.SettingUpdate;

import java.util.List;

import org.json.JSONObject;

public interface SdkFacade {
    void start();

    void stop();

    void shutdown();

    void saveUserProperty(UserPropertyEvent event);

    /**
     * Returns a boxed Boolean that can be null, as in the initializing implementation; unboxing a
     * null value throws NullPointerException.
     */
    Boolean saveUserPropertyWithoutEvent(UserPropertyEvent event);

    /**
     * The callback is called once: FAILURE on a bad key, else the result InitCallback reports.
     */
    void initialize(Context context, String appKey, String secretKey, ResultCallback<String> callback);

    void flushAllEvents(Completion<Result<Empty>> completion);

    void getUserId(Completion<Result<String>> completion);

    void onPause();

    void getSdkInfo(Completion<Result<Response>> completion);

    void attachActivity(Activity activity);

    /**
     * Takes the PreferenceStore from the caller; the initializing implementation ignores it and
     * answers the listener with a fixed result before throwing.
     */
    void getSubscriptionStatus(SelveDexFacade.EventListener listener, PreferenceStore preferenceStore);

    void detachActivity(Activity activity);

    void resume();

    /**
     * Uses the application context that initialize records on the component.
     */
    void checkInstallReferrer();

    void handleIntent(Intent intent);

    /**
     * Carries a single SettingUpdate, the same type initialize uses to save the app and secret
     * keys.
     */
    void putDataRegistry(SettingUpdate settingUpdate);

    /**
     * Reports through the ResultCallback; the initializing implementation answers FAILURE without
     * a null check.
     */
    void deleteUserData(String appKey, ResultCallback<String> resultCallback);

    void logEvents(String eventName, String group, List<JSONObject> pages);

    void clearSyncedActionHistory(Completion<Result<Empty>> completion);

    void restartSDK(String appKey, boolean enableAdIdTracking, ResultCallback<String> resultCallback);

    /**
     * The initializing implementation throws for login and logout without calling the completion.
     */
    void login(String userId, Completion<Result<Response>> completion);

    void logEvent(EventRequest request);

    void logout(Completion<Result<Response>> completion);

    void fetchActionHistoryFromServer(String deviceSalt, ActionHistoryIdType idType, List<String> groups, Completion<Result<List<ActionHistory>>> completion);

    void setUserName(String userName);

    void getActionHistory(int startIndex, int pageSize, List<String> groups, Completion<Result<List<ActionHistory>>> resultCompletion);

    void getAllActionHistory(List<String> ids, Completion<Result<List<ActionHistory>>> resultCompletion);

    void deleteActionHistory(String deviceSalt, String historyId, long timestamp, Completion<Result<Empty>> resultCompletion);

    void deleteAllActionHistory(String deviceSalt, ActionHistoryIdType idType, Completion<Result<Empty>> resultCompletion);

    void fetchInAppMessage(boolean forceUpdate, Completion<Result<Empty>> resultCompletion);

    void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> resultCompletion);

    /**
     * Takes an InAppMessagesListener instead of a Completion; the initializing implementation
     * passes it an empty ArrayList.
     */
    void respondWithEmptyList(SelveDexFacade.InAppMessagesListener inAppMessagesListener);

    void openInAppMessage(String messageId, Completion<Result<Empty>> completion);

    void fetchUserProfile(String userId, SelveDexFacade.PurchaseListener purchaseListener, PreferenceStore preferenceStore);

    void setSubscriptionStatus(SubscriptionStatus status, SelveDexFacade.SubscriptionListener subscriptionListener, PreferenceStore preferenceStore);

    /**
     * Like the two subscription calls, it takes a SelveDexFacade listener plus a PreferenceStore
     * rather than a Completion.
     */
    void setCiProperty(String key, String value, SelveDexFacade.UserIdentityListener userIdentityListener, PreferenceStore preferenceStore);
}
