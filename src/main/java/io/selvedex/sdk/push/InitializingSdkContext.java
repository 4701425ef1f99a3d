/*
 * Acts as the SDK facade while initialization is in progress: initialize validates and saves the
 * keys, runs the static and dynamic device collectors, and hands the advertising-ID collector a
 * callback that starts the component's initializer with an InitCallback, which delivers the final
 * result. Apart from checkInstallReferrer, most other calls are refused in one of three ways: by
 * throwing UnsupportedStateException, by first giving the listener an error or failure result and
 * then throwing, or by reporting an error only. start, the event-logging calls, saveUserProperty
 * and onPause do nothing. All shared state lives on the AppComponent held in container.
 */
package io.selvedex.sdk.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.selvedex.api.SelveDexFacade;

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
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.ResultCallback;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.device.CollectionCallback;
import io.selvedex.sdk.device.DynamicDeviceInfoCollector;
import io.selvedex.sdk.device.StaticDeviceInfoCollector;
import io.selvedex.sdk.settings.SettingKey;
import io.selvedex.sdk.settings.SettingUpdate;
import io.selvedex.sdk.preferences.PreferenceStore;
import io.selvedex.sdk.repository.Repository;
import io.selvedex.sdk.event.EventRequest;
import io.selvedex.sdk.utils.CommonUtils;
import results.ErrorResult;
import results.SetCiProfileResult;
import results.SetSubscriptionStatusResult;
import results.SubscriptionStatusResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 기본값 > 객체 생성이 완료될 때 까지 아무 동작도 하지 않는다.
 * 이외에는 Context 객체 내부에서 처리되어야 할만한 것들 (내부 서비스)
 *
 */
public class InitializingSdkContext implements SdkFacade {
    /**
     * Two-placeholder template: the first %s always receives "InitializingABXContext" here, the
     * second the refused command's name, so getUserId yields a message naming
     * InitializingABXContext and getUserId.
     */
    private static final String IRRELEVANT_OPERATION = "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.";

    /**
     * Read by InitCallback through its owner reference to build a DeviceInfoSender.
     */
    public Repository repository;
    /**
     * Expected to be an AppComponent: initialize, the collection callback and checkInstallReferrer
     * cast it without an instanceof check, so another type would throw ClassCastException.
     */
    public ComponentContainer container;


    /**
     * Stores both references without checks; a null container is caught later by initialize, not
     * here.
     */
    public InitializingSdkContext(ComponentContainer container, Repository repository) {
        this.container = container;
        this.repository = repository;
    }


    /**
     * 주요 역할
     * (1) Component 실행 (static or dynamic device info collector)
     * (2) 로컬 AppKey 보관
     * (3) START
     */
    @Override
    public void initialize(Context context, String appKey, String secretKey, final ResultCallback<String> callback) {
        AbxLog.d("Trying to initialize Selvedex Remastered SDK", true);
        AbxLog.d("SDK Version :: 2.5.0.9", true);

        // Without a container there is nothing to initialize: FAILURE is reported and init stops.
        if (container == null) {
            callback.onResult(ResultCallback.ResultStatus.FAILURE, "InitializngABXContext.initialize is called before startcontroller");
            return;
        }

        // From here the container is assumed to be an AppComponent; the context stored on it is
        // what checkInstallReferrer later reads.
        AppComponent comp = (AppComponent) container;
        // 3.1 어플리케이션 컨텍스트를 등록한다.
        comp.context = context;

        // 3.2 유효성을 검사하고, 유효하다면 보관한다.
        boolean valid = true;
        // Both keys must be non-empty and exactly 22 characters. A 21-character appKey fails here,
        // secretKey is then not checked, and only the appKey error is logged.
        if (CommonUtils.isNullOrEmpty(appKey) || appKey.length() != 22) {
            AbxLog.e("AppKey가 길이 22의 문자열이 아닙니다.", true);
            valid = false;
        } else if (CommonUtils.isNullOrEmpty(secretKey) || secretKey.length() != 22) {
            AbxLog.e("SecretKey가 길이 22의 문자열이 아닙니다.", true);
            valid = false;
        }

        // A bad key is not saved, and init stops with FAILURE: device collection and InitCallback
        // do not run.
        if (valid) {
            AbxLog.d("Both AppKey and SecretKey are valid", true);
            PreferenceStore preferenceStore = comp.preferenceStore;
            // Both keys are saved before the collector block runs, so they stay stored even if a
            // collector later throws.
            preferenceStore.update(new SettingUpdate(SettingKey.STRING_APPKEY, appKey, 5, "Initializing", false));
            preferenceStore.update(new SettingUpdate(SettingKey.STRING_SECRETKEY, secretKey, 5, "Initializing", false));
        } else {
            callback.onResult(ResultCallback.ResultStatus.FAILURE, "Error occurred while processing appKey / secretKey.");
            return;
        }

        // 8. 디바이스 정보를 수집한다.
        CollectionCallback collectionCallback = new CollectionCallback() {
            @Override
            public void onCollected() {
                AbxLog.d("프로바이더 초기화에 성공했습니다.-io.selvedex.sdk.data.dataprovider.DeviceRealtimeDataProvider", true);
                comp.initializer.start(new InitCallback(InitializingSdkContext.this, callback));
            }
        };
        try {
            // Static info is collected first, then the initial dynamic info, and the
            // advertising-ID request comes last with the callback that starts the initializer.
            StaticDeviceInfoCollector staticDeviceInfoCollector = comp.staticDeviceInfoCollector;
            DynamicDeviceInfoCollector dynamicDeviceInfoCollector = comp.dynamicDeviceInfoCollector;
            staticDeviceInfoCollector.collectStaticInfo();
            AbxLog.d("프로바이더 초기화에 성공했습니다.-" + StaticDeviceInfoCollector.class.getName(), true);
            dynamicDeviceInfoCollector.collectInitialInfo();
            dynamicDeviceInfoCollector.collectAdvertisingId(collectionCallback);
        } catch (Exception e) {
            AbxLog.e("컴포넌트를 만들지 못했습니다.", e, true);
        }
    }

    /*
        login API 호출시 InitializingSdkContext 대응
    */
    public void login(String userId, Completion<Result<Response>> completion) {
        // Login is refused outright in this state; the completion is never called.
        throw new UnsupportedStateException();
    }

    // 1. 초기화 직전 stop API 호출시 InitializingSdkContext 대응
    public void stop() {
        throw new UnsupportedStateException();
    }

    // 2. 초기화 직전 flushAllEvents API 호출시 InitializingSdkContext 대응
    public void flushAllEvents(Completion<Result<Empty>> completion) {
        // A non-null completion first receives an Error result, and the UnsupportedStateException
        // is thrown afterwards whether or not a completion was given, so a caller sees both.
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of(String.format(IRRELEVANT_OPERATION, "InitializingABXContext", "flushAllEvents")));
        }
        throw new UnsupportedStateException();
    }

    // 3. 초기화 직전 getUserId API 호출시 InitializingSdkContext 대응
    public void getUserId(Completion<Result<String>> completion) {
        // Unlike its neighbours, this call only reports the Error result and returns; with a null
        // completion it does nothing.
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of(String.format(IRRELEVANT_OPERATION, "InitializingABXContext", "getUserId")));
        }
    }

    // 4. Install Referrer (구글 플레이 설치 소스)를 가져온다.
    @Override
    public void checkInstallReferrer() {
        // Reads the context that initialize stored on the component; the fetcher is given both the
        // context and the container.
        Context context = ((AppComponent) container).context;
        InstallReferrerFetcher referrerFetcher = new InstallReferrerFetcher(context, container);
        // When the fetcher reports it cannot fetch, nothing happens and no listener is installed.
        if (referrerFetcher.canFetch()) {
            referrerFetcher.startFetch(false);
            referrerFetcher.setListener(new InstallReferrerFetcher.ReferrerListener() {
                @Override
                public void onReferrerReceived(HashMap<String, Object> installReferrer, InstallReferrerFetcher fetcher) {
                    AbxLog.d("getInstallReferrer success: " + installReferrer.toString(), true);
                    fetcher.disconnect();
                    EventDispatcher eventDispatcher = (EventDispatcher) ((AppComponent) container).eventDispatcher;
                    eventDispatcher.handleInstallReferrer();
                }
            });

        }
    }

    // 5. 초기화 직전 getSdkInfo API 호출시 InitializingSdkContext 대응
    @Override
    public void getSdkInfo(Completion<Result<Response>> completion) {
        throw new UnsupportedStateException();
    }

    // 6. 초기화 직전 clearSyncedActionHistoryInLocalDB API 호출시 InitializingSdkContext 대응
    public void clearSyncedActionHistory(Completion<Result<Empty>> completion) {
        // Same pattern as flushAllEvents: an Error result goes to a non-null completion, then the
        // exception is thrown.
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of(String.format(IRRELEVANT_OPERATION, "InitializingABXContext", "clearSyncedActionHistoryInLocalDB")));
        }
        throw new UnsupportedStateException();
    }

    @Override
    public void detachActivity(Activity activity) {
        // Activity lifecycle calls are refused by throwing; the activity is not stored.
        throw new UnsupportedStateException();
    }

    @Override
    public void resume() {
        throw new UnsupportedStateException();
    }

    public void shutdown() {
        throw new UnsupportedStateException();
    }

    public void attachActivity(Activity activity) {
        throw new UnsupportedStateException();
    }

    public void handleIntent(Intent intent) {
        throw new UnsupportedStateException();
    }

    /**
     * Setting updates are rejected here; in this state only initialize writes settings, and only
     * the two keys.
     */
    public void putDataRegistry(SettingUpdate settingUpdate) {
        throw new UnsupportedStateException();
    }

    public void deleteUserData(String appKey, ResultCallback<String> resultCallback) {
        // Reports FAILURE through the callback without throwing; there is no null check, so a null
        // resultCallback raises NullPointerException.
        resultCallback.onResult(ResultCallback.ResultStatus.FAILURE, String.format(IRRELEVANT_OPERATION, "InitializingABXContext", "deleteUserData"));
    }


    public void restartSDK(String appKey, boolean enableAdIdTracking, ResultCallback<String> resultCallback) {
        // Same as deleteUserData: a formatted FAILURE, no restart, and none of the arguments are
        // used.
        resultCallback.onResult(ResultCallback.ResultStatus.FAILURE, String.format(IRRELEVANT_OPERATION, "InitializingABXContext", "restartSDK"));
    }

    /**
     * Each action-history and in-app-message call below, except respondWithEmptyList, follows this
     * shape: a non-null completion gets an Error naming the call, then UnsupportedStateException
     * is thrown regardless.
     */
    public void fetchActionHistoryFromServer(String deviceSalt, ActionHistoryIdType idType, List<String> groups, Completion<Result<List<ActionHistory>>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of(String.format(IRRELEVANT_OPERATION, "InitializingABXContext", "fetchActionHistoryFromServer")));
        }
        throw new UnsupportedStateException();
    }

    /**
     * Throws without storing the name.
     */
    public void setUserName(String userName) {
        throw new UnsupportedStateException();
    }

    public void getActionHistory(int startIndex, int pageSize, List<String> groups, Completion<Result<List<ActionHistory>>> resultCompletion) {
        if (CommonUtils.notNull(resultCompletion)) {
            resultCompletion.handle(io.selvedex.sdk.domain.model.Error.of(String.format(IRRELEVANT_OPERATION, "InitializingABXContext", "getActionHistory")));
        }
        throw new UnsupportedStateException();
    }

    public void getAllActionHistory(List<String> ids, Completion<Result<List<ActionHistory>>> resultCompletion) {
        if (CommonUtils.notNull(resultCompletion)) {
            resultCompletion.handle(io.selvedex.sdk.domain.model.Error.of(String.format(IRRELEVANT_OPERATION, "InitializingABXContext", "getAllActionHistory")));
        }
        throw new UnsupportedStateException();
    }

    public void deleteActionHistory(String deviceSalt, String historyId, long timestamp, Completion<Result<Empty>> resultCompletion) {
        if (CommonUtils.notNull(resultCompletion)) {
            resultCompletion.handle(io.selvedex.sdk.domain.model.Error.of(String.format(IRRELEVANT_OPERATION, "InitializingABXContext", "deleteActionHistory")));
        }
        throw new UnsupportedStateException();
    }

    public void deleteAllActionHistory(String deviceSalt, ActionHistoryIdType idType, Completion<Result<Empty>> resultCompletion) {
        if (CommonUtils.notNull(resultCompletion)) {
            resultCompletion.handle(io.selvedex.sdk.domain.model.Error.of(String.format(IRRELEVANT_OPERATION, "InitializingABXContext", "deleteAllActionHistory")));
        }
        throw new UnsupportedStateException();
    }

    public void fetchInAppMessage(boolean forceUpdate, Completion<Result<Empty>> resultCompletion) {
        if (CommonUtils.notNull(resultCompletion)) {
            resultCompletion.handle(io.selvedex.sdk.domain.model.Error.of(String.format(IRRELEVANT_OPERATION, "InitializingABXContext", "fetchInAppMessage")));
        }
        throw new UnsupportedStateException();
    }

    public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> resultCompletion) {
        if (CommonUtils.notNull(resultCompletion)) {
            resultCompletion.handle(io.selvedex.sdk.domain.model.Error.of(String.format(IRRELEVANT_OPERATION, "InitializingABXContext", "getAllInAppMessage")));
        }
        throw new UnsupportedStateException();
    }

    @Override
    public void respondWithEmptyList(SelveDexFacade.InAppMessagesListener inAppMessagesListener) {
        if (CommonUtils.notNull(inAppMessagesListener)) {
            // Here the listener gets an empty list rather than an error, and the exception is
            // still thrown afterwards.
            inAppMessagesListener.onInAppMessagesReceived(new ArrayList<>());
        }
        throw new UnsupportedStateException();
    }

    @Override
    public void openInAppMessage(String messageId, Completion<Result<Empty>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of(String.format(IRRELEVANT_OPERATION, "InitializingABXContext", "openInAppMessage")));
        }
        throw new UnsupportedStateException();
    }


    @Override
    public void start() {

    }

    @Override
    public void saveUserProperty(UserPropertyEvent event) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void logEvent(EventRequest request) {

    }

    @Override
    public void logout(Completion<Result<Response>> completion) {
        // Refused like login; no completion is called.
        throw new UnsupportedStateException();
    }

    @Override
    public void logEvents(String eventName, String group, List<JSONObject> pages) {

    }

    @Override
    public Boolean saveUserPropertyWithoutEvent(UserPropertyEvent event) {
        return null;
    }

    @Override
    public void fetchUserProfile(String userId, SelveDexFacade.PurchaseListener purchaseListener, PreferenceStore preferenceStore) {
        if (CommonUtils.notNull(purchaseListener)) {
            // The purchase listener receives an ErrorResult built from UNKNOWN_ERROR's code before
            // the exception is thrown.
            purchaseListener.onPurchaseResult(new ErrorResult(-1, ErrorResult.ErrorCode.UNKNOWN_ERROR.getCode()));
        }
        throw new UnsupportedStateException();
    }

    @Override
    public void getSubscriptionStatus(SelveDexFacade.EventListener listener, PreferenceStore preferenceStore) {
        if (CommonUtils.notNull(listener)) {
            // This call and the two that follow each send the listener a fixed result object with
            // the same two numeric arguments before throwing; the preference store passed in is
            // not used.
            listener.onEventReceived(new SubscriptionStatusResult(-1, -255));
        }
        throw new UnsupportedStateException();
    }

    @Override
    public void setSubscriptionStatus(SubscriptionStatus status, SelveDexFacade.SubscriptionListener subscriptionListener, PreferenceStore preferenceStore) {
        if (CommonUtils.notNull(subscriptionListener)) {
            subscriptionListener.onSubscriptionChanged(new SetSubscriptionStatusResult(-1, -255));
        }
        throw new UnsupportedStateException();
    }

    @Override
    public void setCiProperty(String key, String value, SelveDexFacade.UserIdentityListener userIdentityListener, PreferenceStore preferenceStore) {
        if (CommonUtils.notNull(userIdentityListener)) {
            userIdentityListener.onUserIdentityResult(new SetCiProfileResult(-1, -255));
        }
        throw new UnsupportedStateException();
    }
}
