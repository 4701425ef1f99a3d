/*
 * Routes tracked events through a block filter, in-app message matching, validation and the event
 * writer. It also fetches in-app message data over HTTP behind a time-based cache, builds
 * initialize and restart requests, and stops or restarts the SDK by wiping and rebuilding local
 * state. Action history work (saving push payloads, fetching from the server, local queries, local
 * and remote deletes) is submitted to one single-thread executor, so those tasks run one at a
 * time, in submit order, against the ActionHistory SQLite table. stopSdk drops that table and
 * shuts the executor down, and restartSdk recreates both after a stop. Until then each
 * executor-guarded method either drops the request or reports "actionHistoryExecutor is not
 * available now!". Shared settings live in the PreferenceStore held in settings; stopSdk clears it
 * but keeps the app key and the secret key.
 */
package io.selvedex.sdk.preferences;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pci.beacon.PCI;

import io.selvedex.sdk.core.AppComponent;
import io.selvedex.sdk.core.ComponentContainer;
import io.selvedex.sdk.core.EventInfoProvider;
import io.selvedex.sdk.core.EventMapper;
import io.selvedex.sdk.core.EventValidator;
import io.selvedex.sdk.core.EventWriter;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.config.SessionState;
import io.selvedex.sdk.device.DynamicDeviceInfoCollector;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionContent;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryApiModel;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.ActionHistoryRequest;
import io.selvedex.sdk.domain.model.CommonInfo;
import io.selvedex.sdk.domain.model.DeviceProfile;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.InAppMessageRequest;
import io.selvedex.sdk.domain.model.InitializeRequest;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SdkSyncState;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.domain.model.UserProperties;
import io.selvedex.sdk.settings.SettingKey;
import io.selvedex.sdk.settings.SettingUpdate;
import io.selvedex.sdk.history.ActionHistoryDatabaseHelper;
import io.selvedex.sdk.history.ActionHistoryStore;
import io.selvedex.sdk.builder.CommonInfoBuilder;
import io.selvedex.sdk.builder.EventModelBuilder;
import io.selvedex.sdk.builder.SdkInitializer;
import io.selvedex.sdk.inappview.InAppMessageManager;
import io.selvedex.sdk.network.ApiClient;
import io.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.repository.Repository;
import io.selvedex.sdk.event.EventRequest;
import io.selvedex.sdk.push.EventDispatcher;
import io.selvedex.sdk.ui.inappmessage.InAppMessageDao;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.helper.ApiJsonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepositoryImpl implements Repository {
  /**
   * Expected to be an AppComponent. Most methods cast it to reach the API client builder, the user
   * properties provider and the event dispatcher.
   */
  public ComponentContainer component;
  /**
   * Preference store shared with the DAOs built in the constructor. stopSdk clears it in place by
   * replacing its cache maps and clearing its shared preferences.
   */
  public PreferenceStore settings;
  public Context appContext;
  public InAppMessageDao inAppMessageDao;
  public DynamicDeviceInfoCollector deviceInfo;
  public ActionHistoryStore actionHistoryStore;
  /**
   * Single-thread executor that serializes all action history work. stopSdk shuts it down with
   * shutdownNow and restartSdk may replace it with a new one, so each caller reads the field and
   * checks isShutdown before submitting.
   */
  public ExecutorService actionHistoryExecutor;
  public SessionState sessionState;
  /**
   * Consulted first in logEvent. A blocked event name and category pair stops all further
   * processing, including in-app message matching.
   */
  public S3ConfigHandler eventFilter;

  public EventMapper eventMapper;
  public EventValidator eventValidator;
  public EventWriter eventWriter;

  public RepositoryImpl(ComponentContainer component) {

    this.component = component;
    // Every dependency is read from the container cast to AppComponent. If any step throws, the
    // exception is logged and every field after that step stays null, which the null checks on
    // actionHistoryExecutor and inAppMessageDao in later methods then see.
    try {
      AppComponent appComponent = (AppComponent) component;
      settings = appComponent.getPreferenceStore();
      appContext = appComponent.getAppContext();
      inAppMessageDao = new InAppMessageDao(appContext, settings);
      deviceInfo = appComponent.getDeviceInfoCollector();
      actionHistoryStore = new ActionHistoryStore(appContext, settings);
      actionHistoryExecutor = Executors.newSingleThreadExecutor();
      sessionState = appComponent.getSessionState();
      eventFilter = appComponent.getS3ConfigHandler();
      eventMapper = appComponent.getEventMapper();
      eventValidator = appComponent.getEventValidator();
      eventWriter = appComponent.getEventWriter();

      // Runs last, so the manager is initialized only after every field above has been set; a
      // failure in any earlier step skips it.
      InAppMessageManager.getInstance().initialize(appComponent);
    } catch (Exception e) {
      AbxLog.e(e, true);
    }
  }

  /**
   * Parses a push payload and stores it as one PUSH_ANDROID action history row. Only
   * savePushActionHistoryAsync calls it, on the executor thread. Any exception, including
   * malformed JSON or a language string shorter than two characters, is logged and no row is
   * written.
   */
  private void savePushActionHistory(String payload) {
    ActionHistoryStore store = actionHistoryStore;
    try {
      JSONObject pushJson = new JSONObject(payload);
      JSONObject customAlert = pushJson.optJSONObject("custom_alert");
      // A missing or empty custom_alert becomes an empty object, so the language lookups below
      // fall through to the payload's top-level alert.
      if (CommonUtils.isNullOrEmpty(customAlert)) {
        customAlert = new JSONObject();
      }
      // localized alert first, then the two-letter language, then the default alert
      String language = CommonUtils.getLanguage(store.context);
      JSONObject alert;
      if (customAlert.has(language)) {
        alert = customAlert.optJSONObject(language);
      } else if (customAlert.has(language.substring(0, 2))) {
        alert = customAlert.optJSONObject(language.substring(0, 2));
      } else if (pushJson.has("alert")) {
        alert = pushJson.optJSONObject("alert");
      } else {
        alert = new JSONObject();
      }
      String title = alert.optString("title");
      String body = alert.optString("body");
      String imageUrl = alert.optString("img");
      String largeIcon = alert.optString("large_icon");
      String bigTextTitle = alert.optString("big_text_title");
      String bigTextBody = alert.optString("big_text_body");
      String summaryText = alert.optString("summary_text");
      String campaignId = pushJson.optString("abx:gf:campaign_id");
      String stepId = pushJson.optString("abx:gf:step_id");
      String cycleTime = pushJson.optString("abx:gf:cycle_time");
      long notificationId = pushJson.optLong("notification_id");
      // Example: notification_id 42 gives "PUSH_ANDROID::42"; a payload without notification_id
      // reads as 0 and gets "PUSH_ANDROID::0".
      String historyId = "PUSH_ANDROID::" + notificationId;
      int campaignRevisionNo = pushJson.optInt("abx:gf:campaign_revision_no");
      JSONObject deepLinkJson = pushJson.optJSONObject("deep_link_json");
      String deepLinkUrl = pushJson.optString("deep_link_url");
      // The row's timestamp is the local time of saving, not a time taken from the payload.
      long timeStamp = System.currentTimeMillis();
      ActionContent content = new ActionContent(notificationId, title, null, body, bigTextTitle, bigTextBody,
                                                summaryText, largeIcon, imageUrl, deepLinkJson, deepLinkUrl, false,
                                                null, new ArrayList<>());
      // Server rows fetched later get action_group, true and is_read in these last three
      // positions; this local row gets an empty string, false and false.
      store.dbHelper.insertActionHistory(historyId, "PUSH_ANDROID", content.getJson().toString(), timeStamp,
                                               campaignId, campaignRevisionNo, stepId, cycleTime, "", false, false);
    } catch (Exception e) {
      AbxLog.e(e, true);
    }
  }

  /**
   * Builds the model through the injected event mapper.
   */
  public EventModel createEventModel(EventRequest request) {
    // build() reads the eventRequest field, so the request is assigned before the call. logEvent
    // treats a null return as an error and writes nothing.
    EventModelBuilder eventModelBuilder = new EventModelBuilder(eventMapper, settings);
    eventModelBuilder.eventRequest = request;
    return eventModelBuilder.build();
  }

  /**
   * Processes one tracked event in a fixed order: filter, in-app message matching, validation,
   * model building, writing, previous-id update and an optional quick dispatch. Because in-app
   * matching runs before validation, an event that the validator rejects still reaches in-app
   * message lookup and show.
   */
  public void logEvent(EventRequest request) {
    // For event filter
    if (eventFilter.isEventBlocked(request.eventName, request.category)) {
      return;
    }

    //InAppMessage
    JSONObject jsonObjectProperties = CommonUtils.getJSONObjectFromMap(request.properties);
    // Example: category "abx" and eventName "purchase" give the lookup key "abx:purchase".
    String category = combineKey(request.category, request.eventName);

    InAppMessageManager inAppMessageManager = InAppMessageManager.Holder.INSTANCE;
    if (inAppMessageManager.isActive()) {
      DfnInAppMessage inAppMessage;
      // Without properties the lookup uses the key alone. With properties it needs a showable
      // manager, a current activity and a view factory. A missing piece or a lookup exception
      // yields a null message.
      if (CommonUtils.isNullOrEmpty(jsonObjectProperties)) {
        inAppMessage = inAppMessageManager.getInAppMessageByEventName(category);
      } else if (inAppMessageManager.isShowable()) {
        Activity activity = inAppMessageManager.getCurrentActivity();
        if (CommonUtils.isNull(activity)) {
          AbxLog.d("getInAppMessageByEventNameWithParam activity is null", true);
          inAppMessage = null;
        } else if (CommonUtils.isNull(inAppMessageManager.viewFactory)) {
          AbxLog.d("factory is null", true);
          inAppMessage = null;
        } else {
          InAppMessageDao activityInAppMessageDao = inAppMessageManager.getInAppMessageDao(activity);
          try {
            inAppMessage = activityInAppMessageDao.getInAppMessageByEventAndProperties(category, jsonObjectProperties);
          } catch (Exception e) {
            AbxLog.w(e, true);
            inAppMessage = null;
          }
        }
      } else {
        inAppMessage = null;
      }
      // show is called on every path where the manager is active, including when the message is
      // null.
      inAppMessageManager.show(inAppMessage, null, false);
    }

    if (eventValidator.isInvalid(request)) {
      return;
    }

    EventModel eventModel = createEventModel(request);
    if (eventModel == null) {
      AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
      return;
    }
    eventWriter.write(eventModel, null);

    // Every written event except adid_changed stores the request's previousId under
    // STRING_PREV_ID.
    if (!"adid_changed".equals(eventModel.name)) {
      settings.update(new SettingUpdate(SettingKey.STRING_PREV_ID,
                                        request.previousId, 5, RepositoryImpl.class.getName(), true
      ));
    }

    // Quick dispatch happens only for end_session while the app is in the background and no
    // session is started. For example, end_session logged with the app in the foreground is only
    // written here.
    boolean needQuickDispatch =
        !ApiJsonUtils.isAppForeground(appContext) &&
        !sessionState.started.get() &&
        request.eventName.equals("end_session");
    if (needQuickDispatch) {
      eventWriter.quickDispatchEvent();
    }
  }

  /**
   * Compares "string:" plus the given id with the abx:user_id property first and then with
   * user_id. For example, "u1" matches a stored "string:u1". An empty or missing property map, or
   * one with neither key, gives false.
   */
  public boolean isUserIdMatched(String userId) {
    UserProperties userProperties =
        ((EventDispatcher) ((AppComponent) component).eventDispatcher).getUserProperties();
    if (CommonUtils.isNullOrEmpty(userProperties.properties)) {
      return false;
    }

    if (userProperties.properties.containsKey("abx:user_id") || userProperties.properties.containsKey("user_id")) {
      String prefixedUserId = "string:" + userId;
      if (prefixedUserId.equals(userProperties.properties.get("abx:user_id"))) {
        AbxLog.i("userId is matched. input: " + prefixedUserId, true);
        return true;
      }
      // A mismatch on abx:user_id still falls back to user_id, so a match on either key is enough.
      // A missing user_id reads as null and does not match.
      String legacyUserId = (String) userProperties.properties.get("user_id");
      if (prefixedUserId.equals(legacyUserId)) {
        AbxLog.i("userId is matched. input: " + prefixedUserId, true);
        return true;
      } else {
        AbxLog.i("userId is not matched. userId: " + legacyUserId, true);
        return false;
      }
    }

    return false;
  }


  @Override
  public void startTvAttributionBeacon(final String dfnId) {

    if (appContext == null) {
      AbxLog.w("context is null", true);
      return;
    }

    if (CommonUtils.isNullOrEmpty(dfnId)) {
      AbxLog.d("dfnId is null", true);
      return;
    }

    long tvAttributionActive = settings.get(
        SettingKey.LONG_S3_CONFIG_TV_ATTRIBUTION_WITHOUT_SUPPORT_LIBRARY_ACTIVE, 0L);
    if (tvAttributionActive != 1) {
      AbxLog.d("LONG_S3_CONFIG_TV_ATTRIBUTION_ACTIVE is " + tvAttributionActive, true);
      return;
    }

    // Checking by class name first keeps the PCI calls below from running when the library is not
    // on the classpath.
    if (!CommonUtils.hasClass("com.pci.beacon.PCI")) {
      return;
    }
    String pid = "1004";
    AbxLog.i("startTvAttributionBeacon", true);

    // Each call creates a single-thread executor, shut down once its one task has run.
    ExecutorService beaconExecutor = Executors.newSingleThreadExecutor();
    beaconExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // An IncompatibleClassChangeError from the library calls is swallowed silently; any other
        // exception is logged as a warning.
        try {
          PCI.e(appContext).b(dfnId, pid);
          PCI.e(appContext).a(dfnId, pid);
        } catch (IncompatibleClassChangeError ignore) {
          // ignored
        } catch (Exception e) {
          AbxLog.w(e, true);
        }
      }
    });
    beaconExecutor.shutdown();
  }

  /**
   * Joins the group code and action type with a colon in a builder sized to the exact length. For
   * example, "abx" and "login" give "abx:login" with capacity 9.
   */
  public final String combineKey(String groupCode, String actionType) {
    int length = groupCode.length() + actionType.length() + ":".length();
    StringBuilder key = new StringBuilder(length);
    key.append(groupCode).append(":").append(actionType);
    return key.toString();
  }

  @Override
  public void fetchInAppMessage(boolean forceUpdate, final Completion<Result<Empty>> completion) {
    long inAppMessageActive = settings.get(SettingKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L);
    if (inAppMessageActive != 1) {
      completion.handle(Error.of("InAppMessage is not active!"));
      return;
    }

    // check IAM expired time
    if (!forceUpdate) {
      // With both defaults at -1 the limit is -1 + (-60000) ms, which is already past, so nothing
      // counts as cached. The minute value is multiplied as a long, so long expiries do not
      // overflow.
      int minutesToExpiry = settings.get(SettingKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, -1);
      long lastResponseTime = settings.get(SettingKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, -1L);
      // Example: a 30-minute expiry and a last response at time T keep the data cached until T +
      // 1,800,000 ms.
      boolean isCached = (lastResponseTime + (minutesToExpiry * 60 * 1000L)) >= System.currentTimeMillis();
      if (isCached) {
        AbxLog.d("inAppMessage Data is already cached", true);
        completion.handle(Success.empty());
        return;
      }
    }

    AbxLog.d("inAppMessageApiConnection start ::: ", true);
    try {
      // inAppMessageDao is passed as the request payload and comes back in both callbacks as
      // requestPayload, where it is cast back.
      ApiConnection inAppMessageApiConnection = new ApiConnection<>(new ApiConnection.ApiConnectionListener() {
        @Override
        public void onSuccess(String response, int code, Object requestPayload) {
          final InAppMessageDao dao = (InAppMessageDao) requestPayload;
          AbxLog.d("Terminated inAppMessageApiConnection", true);

          AbxLog.d("inAppMessageApiConnection connectSuccess !! ", true);
          if (completion == null) {
            AbxLog.d("completion is null", true);
          } else {

            try {
              // The response is stored with the user id as read when the response arrives, not
              // when the request was built.
              dao.insertApiResponse(response, getUserId());
              completion.handle(Success.empty());
            } catch (Exception ex) {
              AbxLog.d("inserApiResponse2Table jsonerror : " + ex, true);
              completion.handle(Error.of(ex));
            }
          }
        }

        @Override
        public void onFailure(int code, Object requestPayload) {
          final InAppMessageDao dao = (InAppMessageDao) requestPayload;

          AbxLog.d("Terminated inAppMessageApiConnection", true);
          AbxLog.d("inAppMessageApiConnection connectFail !! ", true);
          // After an expired failure, completion gets only the expiry error here.
          if (isInAppMessageExpired()) {
            AbxLog.d("fetchInAppMessage is expired. All inAppMessage contents is deleted.", true);
            dao.resetCampaignState();
            if (completion == null) {
              AbxLog.d("completion is null", true);
              return;
            } else {
              completion.handle(Error.of(
                  "inAppMessageApiConnection connectFail !! " +
                  "fetchInAppMessage is expired. All inAppMessage contents is deleted."));
              return;
            }
          }
          if (completion == null) {
            AbxLog.d("completion is null", true);
          } else {
            completion.handle(Error.of("inAppMessageApiConnection connectFail !!"));
          }
        }
      }, inAppMessageDao);

      PreferenceStore preferenceStore = settings;
      String userId = this.getUserId();

      // An empty user id is sent as null.
      if (CommonUtils.isNullOrEmpty(userId)) {
        userId = null;
      }


      CommonInfo commonInfo = new CommonInfoBuilder(preferenceStore, appContext, deviceInfo)
          .build();
      // Without a stored checksum an empty string is sent.
      String checksum = preferenceStore.get(SettingKey.STRING_IN_APP_MESSAGE_CHECKSUM, "");
      InAppMessageRequest requestModel = new InAppMessageRequest(commonInfo, checksum, userId);

      // A stored token becomes the Authorization header; without one the header map stays empty.
      String token = preferenceStore.get(SettingKey.STRING_IN_APP_MESSAGE_TOKEN, (String) null);
      HashMap<String, String> header = new HashMap<>();
      if (token != null) {
        header.put("Authorization", token);
      }
      ApiClient apiClient = ((AppComponent) component).apiClientBuilder()
          .withHeaders(header)
          .post(requestModel);
      inAppMessageApiConnection.execute(apiClient, false);
    } catch (Exception e) {
      AbxLog.e("inAppMessageApiConnection Request Error: ", e, true);
      // Any exception while building or starting the request is reported to completion as an
      // Error.
      completion.handle(Error.of(e));
    }
  }

  /**
   * Returns false when no response time was ever stored (-1). Otherwise it adds ten calendar days
   * in the default time zone and compares the result with now. Example: a response at noon on day
   * D counts as expired from just after noon on day D+10.
   */
  public final boolean isInAppMessageExpired() {

    long lastResponseTime = settings.get(SettingKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, -1L);
    if (lastResponseTime == -1L)
      return false;

    Date resultDate = new Date(lastResponseTime);
    Calendar expireCalendar = Calendar.getInstance();
    expireCalendar.setTime(resultDate);
    int expiredTimeAddDate = 10;
    expireCalendar.add(Calendar.DATE, expiredTimeAddDate); // 만료 10일로 정의

    Date maxTime = expireCalendar.getTime();
    Date currentTime = new Date();
    return currentTime.after(maxTime);
  }

  /**
   * Returns the user id from the user properties with its first seven characters, the length of
   * "string:", cut off. For example, "string:u1" gives "u1". A non-empty abx:user_id wins;
   * otherwise user_id is used, and if that is empty or missing its raw value, possibly null, is
   * returned. With no properties, or neither key, the result is an empty string.
   */
  public String getUserId() {
    String userId = "";
    UserProperties userProperties = ((AppComponent) component).userPropertiesProvider.getUserProperties();
    if (CommonUtils.isNullOrEmpty(userProperties.properties)) {
      return userId;
    }

    if (userProperties.properties.containsKey("abx:user_id") || userProperties.properties.containsKey("user_id")) {
      String storedUserId = (String) userProperties.properties.get("abx:user_id");
      if (!CommonUtils.isNullOrEmpty(storedUserId)) {
        userId = storedUserId.substring("string:".length());
      } else {
        storedUserId = (String) userProperties.properties.get("user_id");
        if (!CommonUtils.isNullOrEmpty(storedUserId)) {
          userId = storedUserId.substring("string:".length());
        } else {
          userId = storedUserId;
        }
      }
    }
    return userId;
  }

  /**
   * Deletes every row of ActionHistory; the where clause "1" matches all rows and the deleted
   * count is logged. The outcome is only logged and never reported to a caller.
   */
  private void clearLocalActionHistory() {
    ActionHistoryStore store = actionHistoryStore;
    Result result;
    try {
      AbxLog.d("clearAllActionHistoryInLocalDB: Deleted row count = "
               + store.dbHelper.getWritableDatabase().delete("ActionHistory", "1", null), true);
      result = Success.empty();
    } catch (Exception e) {
      result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
    }
    result
        .onSuccess(new Completion<Empty>() {
          @Override
          public void handle(Empty empty) {
            AbxLog.d("clearAllActionHistoryInLocalDB onSuccess!", true);
          }
        })
        .onFailure(new Completion<Error>() {
          @Override
          public void handle(Error error) {
            AbxLog.d("clearAllActionHistoryInLocalDB onFailure: " + error.getMessage(), true);
          }
        });
  }

  @Override
  public void stopSdk(boolean isServerSynced) {
    // DELETE API 최종 실패 후 추가 Delete 요청 무시
    if (ApiJsonUtils.getSdkSyncState(settings) == SdkSyncState.DELETE_NOT_SYNCED && !isServerSynced) {
      AbxLog.e("Delete API failed again!", true);
      return;
    }

    // Both keys are read before the preferences are cleared below, so they survive the wipe and
    // are written back at the end.
    String previousAppKey = settings.get(SettingKey.STRING_APPKEY, (String) null);
    String previousSecretKey = settings.get(SettingKey.STRING_SECRETKEY, (String) null);

    // inAppMessage
    if (inAppMessageDao == null) {
      AbxLog.w("inAppMessageDAO is null", false);
    } else {
      // Resetting the campaign state runs before the preferences are cleared below.
      inAppMessageDao.resetCampaignState();
    }
    ActionHistoryStore store = actionHistoryStore;
    try {
      ActionHistoryDatabaseHelper databaseHelper = store.dbHelper;
      SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
      // Dropping the table, rather than deleting its rows, is undone by restartSdk, which
      // recreates it.
      writableDatabase.execSQL("DROP TABLE IF EXISTS ActionHistory");
      AbxLog.d("ActionHistory Database is deleted", true);
    } catch (Exception e) {
      AbxLog.e(e, true);
    }
    if (actionHistoryExecutor != null) {
      // shutdownNow tries to interrupt a running task and drops queued ones, whose completions
      // then never run. Afterwards each guarded history method refuses work until restartSdk
      // creates a new executor.
      actionHistoryExecutor.shutdownNow();
    }
    PreferenceStore preferenceStore = settings;
    // The in-memory maps are replaced and the shared preferences cleared, so neither the memory
    // maps nor the backing file keep earlier values.
    preferenceStore.cache = new ConcurrentHashMap<>();
    preferenceStore.transientValues = new HashMap<>();
    preferenceStore.dataStore.sharedPreferences.edit().clear().apply();
    // BOOLEAN_IS_SDK_STOPPED stays true until restartSdk sets it back to false.
    settings.update(new SettingUpdate(SettingKey.BOOLEAN_IS_SDK_STOPPED,
                                      true, 5, RepositoryImpl.class.getName(), true
    ));
    settings.update(new SettingUpdate(SettingKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC,
                                      isServerSynced, 5, RepositoryImpl.class.getName(), true
    ));
    settings.update(new SettingUpdate(SettingKey.STRING_APPKEY,
                                      previousAppKey, 5, RepositoryImpl.class.getName(), true
    ));
    settings.update(new SettingUpdate(SettingKey.STRING_SECRETKEY,
                                      previousSecretKey, 5, RepositoryImpl.class.getName(), true
    ));
  }

  @Override
  public void savePushActionHistoryAsync(String payload) {
    if (actionHistoryExecutor != null && !actionHistoryExecutor.isShutdown()) {
      actionHistoryExecutor.submit(() -> {
        savePushActionHistory(payload);
      });
    }
  }

  /**
   * Runs on the executor thread and hands the store's result to completion unchanged.
   */
  private void clearSyncedActionHistoryLocal(Completion<Result<Empty>> completion) {
    Result<Empty> result = actionHistoryStore.clearSyncedActionHistory();
    completion.handle(result);
  }

  /**
   * Builds the initialize request in one of three ways. A NORMAL sync state gives RESTART mode,
   * INIT_RESTART_NOT_SYNCED gives a request rebuilt from stored values for a retry, and any other
   * state gives INITIALIZE mode.
   */
  public InitializeRequest initialize(String appKey) {
    if (ApiJsonUtils.getSdkSyncState(settings) != SdkSyncState.NORMAL) {
      SdkInitializer sdkInitializer = new SdkInitializer(component, appKey, InitializeRequest.InitializeMode.INITIALIZE);
      if (ApiJsonUtils.getSdkSyncState(settings) == SdkSyncState.INIT_RESTART_NOT_SYNCED) {
        String initEventDatetime;
        String lastOpenId;

        // The retry path resets the session and refreshes device info before the stored
        // identifiers are read into the device profile.
        sdkInitializer.sessionState.reset();
        sdkInitializer.deviceInfo.refreshDeviceInfo();

        DeviceProfile deviceProfile = new DeviceProfile(
            sdkInitializer.preferenceStore
                .get(SettingKey.STRING_ADID, (String) null),
            sdkInitializer.preferenceStore
                .get(SettingKey.STRING_GAID, (String) null),
            sdkInitializer.preferenceStore
                .get(SettingKey.STRING_UUID, (String) null),
            sdkInitializer.preferenceStore
                .get(SettingKey.STRING_IDFA, (String) null),
            sdkInitializer.preferenceStore
                .get(SettingKey.STRING_IDFV, (String) null),
            sdkInitializer.preferenceStore
                .get(SettingKey.STRING_IGAW_ID, (String) null),
            sdkInitializer.preferenceStore
                .get(SettingKey.STRING_DFN_ID, (String) null),
            sdkInitializer.preferenceStore
                .get(SettingKey.BOOLEAN_AD_ID_OPT_OUT, false),
            null,
            sdkInitializer.preferenceStore
                .get(SettingKey.STRING_REGISTRATION_ID, (String) null),
            sdkInitializer.preferenceStore
                .get(SettingKey.BOOLEAN_IS_PUSH_ENABLE, false),
            false);
        long currentTime = System.currentTimeMillis();
        String notSyncedDateTime = sdkInitializer.preferenceStore
            .get(SettingKey.STRING_INIT_RESTART_EVENT_DATETIME, (String) null);
        // The first retry without a stored datetime creates one from now and saves it, so later
        // retries send the same datetime.
        if (CommonUtils.isNullOrEmpty(notSyncedDateTime)) {
          AbxLog.w("getNotSyncedInitRestartDatetime is null", true);
          notSyncedDateTime =
              CommonUtils.getCurrentUTCInDBFormat(currentTime);
          sdkInitializer.preferenceStore
              .update(new SettingUpdate(SettingKey.STRING_INIT_RESTART_EVENT_DATETIME,
                                        notSyncedDateTime, 5,
                                        SdkInitializer.class.getName(), true));
        }

        String notSyncedLastOpenId = sdkInitializer.preferenceStore
            .get(SettingKey.STRING_LAST_OPEN_ID,
                 (String) null);
        // The open id works the same way: a new one is generated and saved only when none is
        // stored, so repeated retries reuse it.
        if (CommonUtils.isNullOrEmpty(notSyncedLastOpenId)) {
          AbxLog.w("getNotSyncedInitRestartLastFirstOpenId is null", true);
          notSyncedLastOpenId = CommonUtils.randomUUIDWithCurrentTime(currentTime);
          sdkInitializer.saveLastOpenId(notSyncedLastOpenId);
        }

        initEventDatetime = notSyncedDateTime;
        lastOpenId = notSyncedLastOpenId;

        String storedAppKey = sdkInitializer.preferenceStore
            .get(SettingKey.STRING_APPKEY, (String) null);
        // STRING_PREV_ID is cleared before the open event is built and set to lastOpenId after it.
        sdkInitializer.preferenceStore.update(
            new SettingUpdate(SettingKey.STRING_PREV_ID, null, 5,
                              SdkInitializer.class.getName(), true));
        JSONObject eventData = new JSONObject();
        try {
          EventRequest request = new EventRequest(
              lastOpenId,
              null,
              "abx",
              "",
              null,
              0L,
              0L,
              initEventDatetime
          );
          CommonInfo commonInfo = new CommonInfoBuilder(sdkInitializer.preferenceStore, sdkInitializer.context,
                                                        sdkInitializer.deviceInfo)
              .build();

          // The event model is built with the default event info, not with the injected event
          // mapper that createEventModel uses.
          EventModelBuilder eventModelBuilder = new EventModelBuilder(
              new EventInfoProvider.DefaultEventInfo(),
              sdkInitializer.preferenceStore);
          eventModelBuilder.eventRequest = request;
          EventModel eventModel = eventModelBuilder.build();
          eventData.put("common", commonInfo.getJson());
          eventData.put("evt", eventModel.getJson());

          sdkInitializer.preferenceStore
              .update(new SettingUpdate(SettingKey.STRING_PREV_ID,
                                        lastOpenId, 5,
                                        SdkInitializer.class.getName(), true));
        } catch (JSONException e) {
          // A JSONException is logged, and the request is still returned with whatever eventData
          // holds by then.
          AbxLog.e(e, true);
        }
        // Unlike the other two paths, this request carries the app key read from preferences, not
        // the appKey argument.
        return new InitializeRequest(deviceProfile, sdkInitializer.userProperties, sdkInitializer.mode,
                                    initEventDatetime, eventData, storedAppKey);
      }
      return sdkInitializer.create();
    } else {
      return new SdkInitializer(component, appKey, InitializeRequest.InitializeMode.RESTART).create();
    }
  }

  @Override
  public void restartSdk(boolean synced, boolean enableAdIdTracking) {
    if (ApiJsonUtils.getSdkSyncState(settings) == SdkSyncState.INIT_RESTART_NOT_SYNCED && !synced) {
      AbxLog.e("Initialize restart failed again!", true);
      return;
    }

    if (synced) {
      settings.update(new SettingUpdate(SettingKey.STRING_INIT_RESTART_EVENT_DATETIME,
                                        null, 5, RepositoryImpl.class.getName(), true
      ));

      // After a stop (whose delete the server took, or not) the table and executor are gone.
      if (ApiJsonUtils.getSdkSyncState(settings) != SdkSyncState.NORMAL
          || settings.get(SettingKey.BOOLEAN_IS_SDK_STOPPED, false)) {
        ActionHistoryStore store = actionHistoryStore;
        try {
          ActionHistoryDatabaseHelper databaseHelper = store.dbHelper;
          SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
          // Recreates the table that stopSdk dropped, with the same GroupCode, IsServerSynced and
          // IsRead columns that the inserts in this class fill.
          writableDatabase.execSQL("CREATE TABLE IF NOT EXISTS ActionHistory (HistoryId TEXT UNIQUE, ActionType TEXT ,TimeStamp INT, StepId TEXT, CycleTime TEXT, Contents TEXT, CampaignRevisionNO INT, CampaignId TEXT, GroupCode TEXT, IsServerSynced INT DEFAULT 0, IsRead INT DEFAULT 0)");
          AbxLog.d("ActionHistory Database is created", true);
        } catch (Exception e) {
          AbxLog.e(e, true);
        }
        // A new executor makes the guarded history methods accept work again.
        actionHistoryExecutor = Executors.newSingleThreadExecutor();
      }
    }

    settings.update(new SettingUpdate(SettingKey.BOOLEAN_ENABLE_ADID_TRACKING,
                                      enableAdIdTracking, 5, RepositoryImpl.class.getName(), true
    ));

    settings.update(new SettingUpdate(SettingKey.BOOLEAN_IS_SDK_STOPPED,
                                      false, 5, RepositoryImpl.class.getName(), true
    ));
    // This key gets the inverse of synced here, whereas stopSdk writes isServerSynced to it.
    settings.update(new SettingUpdate(SettingKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC,
                                      !synced, 5, RepositoryImpl.class.getName(), true
    ));
  }

  @Override
  public void fetchActionHistories(String deviceSalt, ActionHistoryIdType idType, List<String> groupCodes,
                                   Completion<Result<List<ActionHistory>>> completion) {
    if (actionHistoryExecutor != null && !actionHistoryExecutor.isShutdown()) {
      actionHistoryExecutor.submit(() -> {
        fetchActionHistoriesFromServer(idType, groupCodes, deviceSalt, completion);
      });
      return;
    }

    completion.handle(
        Error.of("actionHistoryExecutor is not available now!")
    );
  }

  /**
   * Requests histories for the given group codes. The user id is sent only for USER_ID and is null
   * otherwise, and deviceSalt becomes the Authorization header when given. On success each entry
   * is stored locally as server-synced and all entries are returned as ActionHistory objects.
   */
  private void fetchActionHistoriesFromServer(
      ActionHistoryIdType idType, List<String> groupCodes, String deviceSalt,
      Completion<Result<List<ActionHistory>>> completion) {
    HashMap<String, String> header = new HashMap<>();
    CommonInfoBuilder commonInfoBuilder = new CommonInfoBuilder(settings, appContext, deviceInfo);
    String userId = null;
    if (idType == ActionHistoryIdType.USER_ID) {
      userId = this.getUserId();
      if (CommonUtils.isNullOrEmpty(userId)) {
        userId = null;
      }
    }
    ActionHistoryRequest request = new ActionHistoryRequest(
        commonInfoBuilder.build(),
        groupCodes,
        0,
        0,
        0L,
        0L,
        false,
        userId);

    if (deviceSalt != null) {
      header.put("Authorization", deviceSalt);
    }

    ApiClient apiClient = ((AppComponent) component).apiClientBuilder()
                                                    .withHeaders(header)
                                                    .post(request);

    ApiConnection actionHistoryApiConnection = new ApiConnection<>(
        new ApiConnection.ApiConnectionListener() {
          @Override
          public void onSuccess(final String data, int code, Object requestPayload) {
            ActionHistoryStore requestPayloadStore = (ActionHistoryStore) requestPayload;

            if (completion == null) {
              AbxLog.d("completion is null", true);
              return;
            }
            // A null or empty body is an error, but malformed JSON or a missing histories array
            // gives a successful empty list.
            if (CommonUtils.isNullOrEmpty(data)) {
              completion.handle(ActionHistoryError.NULL_RESPONSE_ERROR.getError());
              return;
            }

            JSONArray jsHistories;
            try {
              JSONObject result = new JSONObject(data);
              jsHistories = result.optJSONArray("histories");
            } catch (JSONException e) {
              AbxLog.e(e, true);
              jsHistories = new JSONArray();
            }
            // optJSONArray returns null when the key is absent or is not an array.
            if (jsHistories == null) {
              jsHistories = new JSONArray();
            }

            AbxLog.d(jsHistories.toString(), true);
            for (int i = 0; i < jsHistories.length(); i++) {
              // An entry that fails to be stored is skipped here. The second loop still converts
              // every entry, so the returned list can hold entries that are not in the database.
              try {
                JSONObject jsHistory = jsHistories.getJSONObject(i);
                String contents = jsHistory.getJSONObject("contents").toString();
                requestPayloadStore.dbHelper.insertActionHistory(
                    jsHistory.optString("id"), jsHistory.optString("type"), contents,
                    jsHistory.optLong("timestamp"), jsHistory.optString("campaign_id"),
                    jsHistory.optInt("campaign_revision_no"), jsHistory.optString("step_id"),
                    jsHistory.optString("cycle_time"), jsHistory.optString("action_group"), true,
                    jsHistory.optBoolean("is_read"));
              } catch (Exception e) {
                // an entry that cannot be stored is skipped
              }
            }

            List<ActionHistory> actionHistories = new ArrayList<>();
            for (int i = 0; i < jsHistories.length(); i++) {
              actionHistories.add(ActionHistory.fromJSONObject(jsHistories.optJSONObject(i), true));
            }

            completion.handle(Success.of(actionHistories));
          }

          @Override
          public void onFailure(int code, Object requestPayload) {
            if (completion == null) {
              AbxLog.d("completion is null", true);
            } else {
              completion.handle(ActionHistoryError.SYNC_SERVER_ERROR.getError());
            }
          }
        }, actionHistoryStore);
    actionHistoryApiConnection.execute(apiClient);

    // Right after execute returns, the newest server timestamp in the database is read and stored;
    // a read failure is only logged.
    ActionHistoryStore store = actionHistoryStore;
    Result lastServerTimeStampResult;
    try {
      lastServerTimeStampResult = Success.of(store.dbHelper.getLastServerTimeStamp());
    } catch (Exception e) {
      lastServerTimeStampResult = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
    }
    lastServerTimeStampResult
        .onSuccess((Completion<Long>) timeStamp -> saveLastServerTimeStamp(timeStamp))
        .onFailure(error -> AbxLog.d("getLastServerTimeStamp failed!", true));
  }

  /**
   * Stores the timestamp through the database helper; any failure is ignored.
   */
  private void saveLastServerTimeStamp(Long timeStamp) {
    AbxLog.d("getLastServerTimeStamp : " + timeStamp, true);
    ActionHistoryStore store = actionHistoryStore;
    long lastServerTimeStamp = timeStamp;
    try {
      store.dbHelper.saveLastServerTimeStamp(lastServerTimeStamp);
    } catch (Exception e) {
      // failure to store the time stamp is ignored
    }
  }

  @Override
  public void queryActionHistories(int startIndex, int pageSize, List<String> groupCodes,
                                   Completion<Result<List<ActionHistory>>> completion) {
    if (actionHistoryExecutor != null && !actionHistoryExecutor.isShutdown()) {
      actionHistoryExecutor.submit(() -> {
        queryActionHistoriesLocal(completion, startIndex, pageSize, groupCodes);
      });
    } else {
      completion.handle(
          Error.of("actionHistoryExecutor is not available now!")
      );
    }
  }

  /**
   * Any database exception becomes SQLITE_QUERY_ERROR, and the completion runs on the executor
   * thread.
   */
  private void queryActionHistoriesLocal(Completion<Result<List<ActionHistory>>> completion, int startIndex,
                                         int pageSize, List<String> groupCodes) {
    ActionHistoryStore store = actionHistoryStore;
    Result result;
    try {
      result = Success.of(store.dbHelper.queryActionHistories(startIndex, pageSize, groupCodes));
    } catch (Exception e) {
      result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
    }
    completion.handle(result);
  }

  @Override
  public void queryActionHistoriesByIds(List<String> ids, Completion<Result<List<ActionHistory>>> completion) {
    if (actionHistoryExecutor != null && !actionHistoryExecutor.isShutdown()) {
      actionHistoryExecutor.submit(() -> {
        queryActionHistoriesByIdsLocal(completion, ids);
      });
    } else {
      completion.handle(
          Error.of("actionHistoryExecutor is not available now!")
      );
    }
  }

  private void queryActionHistoriesByIdsLocal(Completion<Result<List<ActionHistory>>> completion, List<String> ids) {
    ActionHistoryStore store = actionHistoryStore;
    Result result;
    try {
      result = Success.of(store.dbHelper.queryActionHistoriesByIds(ids));
    } catch (Exception e) {
      result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
    }
    completion.handle(result);
  }

  @Override
  public void deleteActionHistory(String deviceSalt, String historyId, long timeStamp,
                                  Completion<Result<Empty>> completion) {
    if (actionHistoryExecutor != null && !actionHistoryExecutor.isShutdown()) {
      actionHistoryExecutor.submit(() -> {
        deleteActionHistoryLocalAndRemote(historyId, timeStamp, completion, deviceSalt);
      });
    } else {
      completion.handle(
          Error.of("actionHistoryExecutor is not available now!")
      );
    }
  }

  /**
   * If the local delete fails, the server is not contacted. The server request targets the user id
   * when one is set and the ADID otherwise. For example, with no user id and a stored ADID "a1",
   * it sends idType ADID with id "a1".
   */
  private void deleteActionHistoryLocalAndRemote(String historyId, long timeStamp,
                                                 Completion<Result<Empty>> completion,
                                                 String deviceSalt) {
    ActionHistoryStore store = actionHistoryStore;
    Result localResult;
    try {
      store.dbHelper.deleteActionHistory(historyId, timeStamp);
      localResult = Success.empty();
    } catch (Exception e) {
      localResult = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
    }
    if (!localResult.isSucceeded()) {
      completion.handle(ActionHistoryError.SQLITE_QUERY_ERROR.getError());
      return;
    }

    ActionHistoryApiModel actionHistoryApiModel = null;
    try {
      CommonInfo commonInfo = new CommonInfoBuilder(settings, appContext, deviceInfo).build();
      String appKey = settings.get(SettingKey.STRING_APPKEY, (String) null);
      String adid = settings.get(SettingKey.STRING_ADID, (String) null);
      String userId = this.getUserId();
      if (CommonUtils.isNullOrEmpty(userId)) {
        userId = null;
      }
      ActionHistoryIdType idType = userId != null ? ActionHistoryIdType.USER_ID : ActionHistoryIdType.ADID;
      String id = (idType == ActionHistoryIdType.ADID) ? adid : userId;

      // A missing app key, or a missing id for the chosen type, is thrown and caught below, where
      // it becomes an Error result.
      if (appKey == null) {
        throw new RuntimeException(ActionHistoryError.NO_APPKEY_ERROR.getErrorMessage());
      }
      if (id == null) {
        throw new RuntimeException(ActionHistoryError.NULL_ID_ERROR.getErrorMessage());
      }

      actionHistoryApiModel = new ActionHistoryApiModel(idType, appKey, id, historyId, timeStamp, commonInfo);
    } catch (Exception ex) {
      AbxLog.e(ex, true);
      // Completion gets only this error.
      completion.handle(Error.of(ex));
      return;
    }


    if (actionHistoryApiModel == null) {
      completion.handle(ActionHistoryError.NULL_ACTION_HISTORY_API_MODEL_ERROR.getError());
      return;
    }

    HashMap<String, String> header = new HashMap<>();
    // deviceSalt, when given, is sent as the Authorization header.
    if (deviceSalt != null) {
      header.put("Authorization", deviceSalt);
    }

    ApiClient apiClient = ((AppComponent) component).apiClientBuilder()
                                                    .withHeaders(header)
                                                    .delete(actionHistoryApiModel);

    // No request payload is passed, so the callbacks only report success or
    // DELETE_REMOTE_DB_FAIL_ERROR.
    ApiConnection apiConnection = new ApiConnection<>(
        new ApiConnection.ApiConnectionListener() {
          @Override
          public void onSuccess(final String data, int code, Object requestPayload) {
            AbxLog.d("deleteActionHistory connect success!!", true);
            if (completion == null) {
              AbxLog.d("completion is null", true);
            } else {
              completion.handle(Success.empty());
            }
          }

          @Override
          public void onFailure(int code, Object requestPayload) {
            AbxLog.w("deleteActionHistory connect failed!!", true);
            if (completion == null) {
              AbxLog.d("completion is null", true);
            } else {
              completion.handle(ActionHistoryError.DELETE_REMOTE_DB_FAIL_ERROR.getError());
            }
          }
        }, null);
    apiConnection.execute(apiClient);
  }

  @Override
  public void deleteAllActionHistory(String deviceSalt, ActionHistoryIdType optionalIdType,
                                     Completion<Result<Empty>> completion) {
    if (actionHistoryExecutor != null && !actionHistoryExecutor.isShutdown()) {
      actionHistoryExecutor.submit(() -> {
        deleteAllActionHistoryRemote(completion, optionalIdType, deviceSalt);
      });
    } else {
      completion.handle(
          Error.of("actionHistoryExecutor is not available now!")
      );
    }
  }

  private void deleteAllActionHistoryRemote(Completion<Result<Empty>> completion,
                                            ActionHistoryIdType optionalIdType,
                                            String deviceSalt) {
    // The local clear runs before the server request; if it fails, the server is not contacted.
    Result<Empty> localResult = actionHistoryStore.clearSyncedActionHistory();
    if (!localResult.isSucceeded()) {
      completion.handle(ActionHistoryError.SQLITE_QUERY_ERROR.getError());
      return;
    }

    ActionHistoryApiModel actionHistoryApiModel = null;
    try {
      CommonInfo commonInfo = new CommonInfoBuilder(settings, appContext, deviceInfo).build();
      String appKey = settings.get(SettingKey.STRING_APPKEY, (String) null);
      String adid = settings.get(SettingKey.STRING_ADID, (String) null);
      String userId = this.getUserId();
      if (CommonUtils.isNullOrEmpty(userId)) {
        userId = null;
      }
      // An explicit optionalIdType wins; otherwise the user id is used when set and the ADID when
      // not. Example: passing USER_ID with no stored user id leaves id null and gives
      // NULL_ID_ERROR.
      ActionHistoryIdType idType =
          optionalIdType != null ? optionalIdType : userId != null ? ActionHistoryIdType.USER_ID : ActionHistoryIdType.ADID;
      String id = (idType == ActionHistoryIdType.ADID) ? adid : userId;

      if (appKey == null) {
        throw new RuntimeException(ActionHistoryError.NO_APPKEY_ERROR.getErrorMessage());
      }
      if (id == null) {
        throw new RuntimeException(ActionHistoryError.NULL_ID_ERROR.getErrorMessage());
      }

      // A null history id and a timestamp of 0 make the request name no single entry.
      actionHistoryApiModel = new ActionHistoryApiModel(idType, appKey, id, null, 0L, commonInfo);
    } catch (Exception ex) {
      AbxLog.e(ex, true);
      completion.handle(Error.of(ex));
      return;
    }


    if (actionHistoryApiModel == null) {
      completion.handle(ActionHistoryError.NULL_ACTION_HISTORY_API_MODEL_ERROR.getError());
      return;
    }

    HashMap<String, String> header = new HashMap<>();
    if (deviceSalt != null) {
      header.put("Authorization", deviceSalt);
    }

    ApiClient apiClient = ((AppComponent) component).apiClientBuilder()
                                                    .withHeaders(header)
                                                    .delete(actionHistoryApiModel);

    // Completion gets success or DELETE_REMOTE_DB_FAIL_ERROR, depending on the server result.
    ApiConnection apiConnection = new ApiConnection<>(
        new ApiConnection.ApiConnectionListener() {
          @Override
          public void onSuccess(final String data, int code, Object requestPayload) {
            AbxLog.d("deleteAllActionHistory connect success!!", true);
            completion.handle(Success.empty());
          }

          @Override
          public void onFailure(int code, Object requestPayload) {
            AbxLog.d("deleteAllActionHistory connect failed!!", true);
            completion.handle(ActionHistoryError.DELETE_REMOTE_DB_FAIL_ERROR.getError());
          }
        }, null);
    apiConnection.execute(apiClient);
  }

  @Override
  public void clearSyncedActionHistory(Completion<Result<Empty>> completion) {
    if (actionHistoryExecutor != null && !actionHistoryExecutor.isShutdown()) {
      actionHistoryExecutor.submit(() -> {
        clearSyncedActionHistoryLocal(completion);
      });
    } else {
      completion.handle(
          Error.of("actionHistoryExecutor is not available now!")
      );
    }
  }

  @Override
  public void clearActionHistoryAsync() {
    if (actionHistoryExecutor != null && !actionHistoryExecutor.isShutdown()) {
      actionHistoryExecutor.submit(() -> {
        clearLocalActionHistory();
      });
    }
  }
}
