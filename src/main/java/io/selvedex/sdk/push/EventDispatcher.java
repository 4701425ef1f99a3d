/*
 * Runs SDK calls on an executor and sends each one to the SdkFacade held in sdkContext when it
 * runs. dispatch and enqueue check under stateLock whether initialization is still going on and,
 * if so, park the call in a queue. onInitialized swaps in the next state and drains both queues
 * under the same lock, so no call can be added after the drain and left behind. Every call is
 * wrapped by run, which logs exceptions so they do not escape on the worker. perform unpacks an
 * EventAction's positional arguments and casts them to the types the state method takes.
 */
package io.selvedex.sdk.push;

import android.app.Activity;
import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.AppComponent;
import io.selvedex.sdk.core.ComponentContainer;
import io.selvedex.sdk.core.EventSink;
import io.selvedex.sdk.core.UserPropertiesProvider;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.UserPropertyEvent;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.ResultCallback;
import io.selvedex.sdk.domain.model.SdkSyncState;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.domain.model.UserProperties;
import io.selvedex.sdk.event.EventRequest;
import io.selvedex.sdk.helper.ApiJsonUtils;
import io.selvedex.sdk.preferences.PreferenceStore;
import io.selvedex.sdk.repository.Repository;
import io.selvedex.sdk.settings.SettingKey;

import app.selvedex.api.SelveDexFacade;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Runs every SDK call on one worker thread against the current state (sdkContext): initializing,
 * running or disabled. Calls made while initializing wait in pendingEvents / pendingActions and run
 * once initialization has chosen the next state.
 */
@SuppressWarnings("unchecked")
public class EventDispatcher implements SdkMarker, UserPropertiesProvider {

    /**
     * Each action's argument count, order and types are fixed by its case in perform; callers must
     * pass them in exactly that layout.
     */
    public enum EventAction {
        FETCH_IN_APP_MESSAGE,
        GDPR_FORGET_ME,
        GET_ALL_IN_APP_MESSAGE,
        LOGIN,
        LOGOUT,
        OPEN_IN_APP_MESSAGE,
        LOG_SAME_EVENT_WITH_PAGING,
        SAVE_USER_PROPERTY,
        ON_PAUSE,
        SET_CI_PROPERTY,
        FETCH_ACTION_HISTORY_FROM_SERVER,
        DELETE_ALL_ACTION_HISTORY,
        GET_SUBSCRIPTION_STATUS,
        SET_SUBSCRIPTION_STATUS
    }

    public ComponentContainer container;
    public EventSink eventSink;
    public ExecutorService executor;
    public ConcurrentLinkedQueue<Runnable> pendingActions;
    public ConcurrentLinkedQueue<EventRequest> pendingEvents;
    public PreferenceStore dataRegistry;
    public Repository repository;
    /**
     * Volatile so that worker threads and callers see a swapped state without taking stateLock.
     */
    public volatile SdkFacade sdkContext;
    public UserProperties userProperties = new UserProperties();

    /**
     * Guards the "still initializing?" check in dispatch and enqueue against the swap and drain in
     * onInitialized.
     */
    private final Object stateLock = new Object();

    /** Initializes the SDK on the worker thread; the result chooses the running or the disabled state. */
    public void start(Context context, String appKey, String secretKey) {
        // executor, sdkContext and the other fields must be set before start. initialize runs on
        // the worker and reports back to onInitialized.
        executor.execute(() -> sdkContext.initialize(context, appKey, secretKey, this::onInitialized));
    }

    private void onInitialized(ResultCallback.ResultStatus status, String message) {
        AbxLog.d("init: " + status + " " + message, true);
        // SUCCESS gives a running state; any other status gives a disabled state that carries the
        // message, for example the text of a failed init.
        SdkFacade next = status == ResultCallback.ResultStatus.SUCCESS
                ? new RunningSdkContext(container, repository)
                : new DisabledSelvedexApi(message, container, repository);
        synchronized (stateLock) {
            // The swap comes before the drain, so drained events and actions read the new state
            // when they run, and a call made after this point goes straight to the executor.
            sdkContext = next;
            EventRequest event;
            while ((event = pendingEvents.poll()) != null) {
                EventRequest request = event;
                // Queued events are submitted before queued actions, in the order they arrived.
                executor.execute(() -> run(() -> sdkContext.logEvent(request)));
            }
            Runnable action;
            while ((action = pendingActions.poll()) != null) {
                executor.execute(action);
            }
        }
        // Runs after the lock is released, so drained calls may already be running when the upload
        // trigger starts and the referrer check begins.
        next.start();
        next.checkInstallReferrer();
        // A delete or restart that the server did not take is sent again at each start.
        String appKey = dataRegistry.getString(SettingKey.STRING_APPKEY, null);
        ResultCallback<String> resent = (result, text) -> AbxLog.d("sent again: " + result + " " + text, true);
        // Only one resend happens per start: delete is checked first. Ad id tracking counts as
        // enabled when it was never stored.
        SdkSyncState syncState = ApiJsonUtils.getSdkSyncState(dataRegistry);
        if (syncState == SdkSyncState.DELETE_NOT_SYNCED) {
            next.deleteUserData(appKey, resent);
        } else if (syncState == SdkSyncState.INIT_RESTART_NOT_SYNCED) {
            next.restartSDK(appKey, dataRegistry.getBoolean(SettingKey.BOOLEAN_ENABLE_ADID_TRACKING, true), resent);
        }
    }

    /** The install referrer was received: it is logged for the first open. */
    public void handleInstallReferrer() {
        AbxLog.d("install referrer handled", true);
    }

    /** Device info is not sent once the SDK was stopped for the user (forget me). */
    public boolean shouldSkipDeviceInfo() {
        // False when the stop flag was never saved.
        return dataRegistry.getBoolean(SettingKey.BOOLEAN_IS_SDK_STOPPED, false);
    }

    public void setInitialState() {
        // Replaces the object instead of clearing it, so code that already holds the old
        // UserProperties keeps using that object.
        userProperties = new UserProperties();
    }

    public void abxLogE(String message) {
        AbxLog.e(message, true);
    }

    @Override
    public UserProperties getUserProperties() {
        return userProperties;
    }

    public void onActivityResumed(Activity activity) {
        // container must be an AppComponent. The foreground flag and session tracker are set at
        // once on the caller's thread, even during initialization; only attachActivity is queued.
        AppComponent component = (AppComponent) container;
        component.lifecycleState.isForeground.set(true);
        component.sessionTracker.start();
        enqueue(() -> sdkContext.attachActivity(activity));
    }

    public void dispatch(EventRequest request) {
        synchronized (stateLock) {
            if (sdkContext instanceof InitializingSdkContext) {
                pendingEvents.add(request);
                return;
            }
        }
        // Submitted outside the lock; the state is read when the task runs, not when it is
        // submitted.
        executor.execute(() -> run(() -> sdkContext.logEvent(request)));
    }

    public void dispatch(EventAction action, Object... args) {
        enqueue(() -> perform(action, args));
    }

    private void enqueue(Runnable call) {
        // Wrapped before it is queued, so drained actions also have their exceptions logged.
        Runnable guarded = () -> run(call);
        synchronized (stateLock) {
            if (sdkContext instanceof InitializingSdkContext) {
                pendingActions.add(guarded);
                return;
            }
        }
        executor.execute(guarded);
    }

    private void run(Runnable call) {
        try {
            call.run();
        } catch (Exception e) {
            AbxLog.e("dispatch failed", e, true);
        }
    }

    private void perform(EventAction action, Object[] a) {
        // Read once, so every step of one action goes to the same state even if sdkContext is
        // swapped meanwhile.
        SdkFacade state = sdkContext;
        switch (action) {
            case FETCH_IN_APP_MESSAGE:
                // A wrong argument type or count throws ClassCastException or
                // ArrayIndexOutOfBoundsException, which run catches and logs.
                state.fetchInAppMessage((Boolean) a[0], (Completion<Result<Empty>>) a[1]);
                break;
            case GET_ALL_IN_APP_MESSAGE:
                state.getAllInAppMessage((Completion<Result<List<DfnInAppMessage>>>) a[0]);
                break;
            case OPEN_IN_APP_MESSAGE:
                state.openInAppMessage((String) a[0], (Completion<Result<Empty>>) a[1]);
                break;
            case LOGIN:
                state.login((String) a[0], (Completion<Result<Response>>) a[1]);
                break;
            case LOGOUT:
                state.logout((Completion<Result<Response>>) a[0]);
                break;
            case SAVE_USER_PROPERTY:
                state.saveUserProperty((UserPropertyEvent) a[0]);
                break;
            case LOG_SAME_EVENT_WITH_PAGING:
                state.logEvents((String) a[0], (String) a[1], (List<JSONObject>) a[2]);
                break;
            case ON_PAUSE:
                state.onPause();
                break;
            case SET_CI_PROPERTY:
                state.setCiProperty((String) a[0], (String) a[1], (SelveDexFacade.UserIdentityListener) a[2], dataRegistry);
                break;
            case GET_SUBSCRIPTION_STATUS:
                state.getSubscriptionStatus((SelveDexFacade.EventListener) a[0], dataRegistry);
                break;
            case SET_SUBSCRIPTION_STATUS:
                state.setSubscriptionStatus((SubscriptionStatus) a[0], (SelveDexFacade.SubscriptionListener) a[1], dataRegistry);
                break;
            case FETCH_ACTION_HISTORY_FROM_SERVER:
                state.fetchActionHistoryFromServer((String) a[0], (ActionHistoryIdType) a[1], (List<String>) a[2],
                        (Completion) a[3]);
                break;
            case DELETE_ALL_ACTION_HISTORY:
                state.deleteAllActionHistory((String) a[0], (ActionHistoryIdType) a[1], (Completion<Result<Empty>>) a[2]);
                break;
            case GDPR_FORGET_ME:
                // The app key comes from the store and may be null. Whatever status the callback
                // receives, the state that took the request is stopped and then replaced.
                state.deleteUserData(dataRegistry.getString(SettingKey.STRING_APPKEY, null), (status, message) -> {
                    AbxLog.d("forget me: " + status + " " + message, true);
                    // The SDK stops: its upload timer ends and later calls meet the disabled state.
                    state.stop();
                    sdkContext = new DisabledSelvedexApi("forget me", container, repository);
                });
                break;
            default:
                break;
        }
    }
}
