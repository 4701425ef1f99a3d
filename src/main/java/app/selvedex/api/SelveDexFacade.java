/*
 * Exposes the SDK's static public entry points and the value types that apps pass to them. init
 * builds one PushManager and stores it in the static sdkManager field, which the other entry
 * points read at call time. Most calls cast its pushController to EventDispatcher and hand it
 * either an EventRequest or an EventDispatcher.EventAction with arguments. Guarded calls ask
 * isSdkDisabled first. Most entry points wrap their work in a try block that logs through AbxLog,
 * so failures reach the caller only through a supplied completion. Nested models such as
 * AttributeModel, UserPropertyModel and CommerceProduct build the JSON these calls send.
 */
package app.selvedex.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.LogWriter;
import io.selvedex.sdk.core.AppComponent;
import io.selvedex.sdk.core.EventUploadTrigger;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.UserPropertyEvent;
import io.selvedex.sdk.domain.model.EventData;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SelfServeInAppMessage;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.event.EventRequest;
import io.selvedex.sdk.push.EventDispatcher;
import io.selvedex.sdk.push.PushManager;
import io.selvedex.sdk.push.SdkMarker;
import io.selvedex.sdk.settings.SettingKey;
import io.selvedex.sdk.settings.SettingUpdate;
import io.selvedex.sdk.utils.AttributeUtils;
import io.selvedex.sdk.utils.CommonUtils;

import results.DeeplinkResult;
import results.ErrorResult;
import results.RemotePushClickResult;
import results.SetCiProfileResult;
import results.SetSubscriptionStatusResult;
import results.SubscriptionStatusResult;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facade class of SelveDex SDK. Manages selvedex property and SDK behavior.
 */
public class SelveDexFacade {
    private static EventDataListener eventListener;
    public static Boolean enabledFlag = false;
    /**
     * Becomes true only after the PushManager constructor returns without throwing. It stays false
     * when construction fails.
     */
    public static boolean initialized = false;
    public static boolean sdkEnabled = true;
    /**
     * Holds null until init succeeds. Most entry points dereference it inside a try block, so a
     * call made before init throws a NullPointerException there and is only logged.
     */
    public static PushManager sdkManager = null;

    /**
     * Starts the SDK, once, from the app's Application.onCreate: creates the manager, which checks
     * the keys, collects device info and fetches the app config on its worker thread, and forwards
     * the app's activity resume and pause to it.
     */
    public static void init(Context context, String appKey, String secretKey) {
        // If the PushManager constructor throws, the following lines are skipped. sdkManager keeps
        // its previous value, initialized stays unchanged and no lifecycle callbacks are
        // registered.
        try {
            sdkManager = new PushManager(context, appKey, secretKey, null, true);
            initialized = true;
            // Only an Application can register activity lifecycle callbacks, which is why the
            // application context is taken. When it is not an Application instance, registration
            // is skipped and the manager receives no resume or pause calls from this class.
            Context appContext = context.getApplicationContext();
            if (appContext instanceof Application) {
                ((Application) appContext).registerActivityLifecycleCallbacks(new ActivityLifecycleForwarder());
            }
        } catch (Exception e) {
            AbxLog.e("init failed: ", e, true);
        }
    }

    /** Hands each activity resume and pause to the manager. */
    static class ActivityLifecycleForwarder implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            // Reads the static field when each callback fires instead of capturing it at
            // registration. The forwarder therefore follows whichever manager init last stored.
            if (sdkManager != null) {
                sdkManager.onResume(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (sdkManager != null) {
                sdkManager.onPause(activity);
            }
        }

        /**
         * The remaining lifecycle callbacks have empty bodies. Resume and pause are the only
         * events forwarded to the manager.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }


    /**
     * Passes the status and listener straight to the manager, with no isSdkDisabled check here. An
     * exception, including the NullPointerException raised before init, is logged and the listener
     * is not called from this method.
     */
    public static void updateSubscriptionStatus(SubscriptionStatus subscriptionStatus, SubscriptionListener subscriptionListener) {
        try {
            PushManager sdkMgr = SelveDexFacade.sdkManager;
            sdkMgr.setSubscriptionStatus(subscriptionStatus, subscriptionListener);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * Requires init to have run. It reads sdkManager.appContext directly and has no try block, so
     * any exception propagates to the caller. Messages are written at Log.INFO.
     */
    public static void writeLog(String tag, String message) {
        LogWriter.write(sdkManager.appContext, tag, message, Log.INFO, true);
    }

    /**
     * Builds an EventRequest of type "custom" with no attribute map and both trailing long
     * arguments set to 0, then dispatches it. A disabled SDK ends the call silently. A null name
     * ends it with an error log.
     */
    public static void logCustomEvent(final String eventName) {
        try {
            if(isSdkDisabled()) { return ; }
            if(eventName == null) {
                AbxLog.e("event:: null value for eventName. Cancel event logging." , true);
                return;
            }

            PushManager sdkMgr = SelveDexFacade.sdkManager;
            EventRequest customEvent = new EventRequest("custom", eventName, null, 0L, 0L);
            ((EventDispatcher) sdkMgr.pushController).dispatch(customEvent);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * Follows the same path as logCustomEvent, but also sends an attribute map derived from the
     * model.
     */
    public static void logCustomEventWithAttributes(final String eventName, AttributeModel attrModel) {
        try {
            if(isSdkDisabled()) { return ; }
            if(eventName == null) {
                AbxLog.e("event:: null value for eventName. Cancel event logging." , true);
                return;
            }

            // A null model is replaced by an empty one. The event is still sent, just without
            // attributes, whereas a null name drops the whole event.
            if(attrModel == null) {
                AbxLog.e("event:: null value for attrModel. Auto change null to Empty AttrModel.", false);
                attrModel = new AttributeModel();
            }
            // buildJson filters and limits the attributes under the caller id "custom event". The
            // result then passes through parseValueWithDataType with FixType.PREFIX, and that
            // output is converted to the map carried by the EventRequest.
            JSONObject jsonAttr = attrModel.buildJson("custom event");

            PushManager sdkMgr = SelveDexFacade.sdkManager;
            jsonAttr = CommonUtils.parseValueWithDataType(jsonAttr, CommonUtils.FixType.PREFIX);
            EventRequest customEvent = new EventRequest("custom", eventName,
                    CommonUtils.getMapFromJSONObject(jsonAttr), 0L, 0L);
            ((EventDispatcher) sdkMgr.pushController).dispatch(customEvent);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * The completion must be non-null. In the disabled state it is called directly. If the call
     * throws, the exception is logged and handed to the completion.
     */
    public static void fetchInAppMessage(final Completion<Result<Empty>> completion) {
        try {
            if (SelveDexFacade.isSdkDisabled()) {
                // There is no null check on this path. A null completion throws here, the catch
                // logs the exception, and the notNull check in the catch then skips the second
                // handle call.
                completion.handle(ActionHistoryError.SDK_DISABLED_STATE_ERROR.getError());
                return;
            }

            PushManager sdkMgr = SelveDexFacade.sdkManager;
            EventDispatcher eventDispatcher = (EventDispatcher) sdkMgr.pushController;
            eventDispatcher.dispatch(EventDispatcher.EventAction.FETCH_IN_APP_MESSAGE, false, completion);
        } catch (Exception e) {
            AbxLog.e(e, false);
            if(CommonUtils.notNull(completion))
                completion.handle(io.selvedex.sdk.domain.model.Error.of(e));
        }
    }

    /**
     * Dispatches GDPR_FORGET_ME without consulting isSdkDisabled and without a completion, so the
     * caller gets no result. Before init the call throws inside the try block and is only logged.
     */
    public static void forgetMe(Context context) {
        try {
            PushManager sdkMgr = SelveDexFacade.sdkManager;
            EventDispatcher eventDispatcher = (EventDispatcher) sdkMgr.pushController;
            eventDispatcher.dispatch(EventDispatcher.EventAction.GDPR_FORGET_ME);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * Uses the same completion contract as fetchInAppMessage: the disabled state and any exception
     * are reported through the completion. It dispatches GET_ALL_IN_APP_MESSAGE with the
     * completion as the only argument.
     */
    @Deprecated
    public static void getAllInAppMessages(final Completion<Result<List<DfnInAppMessage>>> completion) {
        try {
            if (SelveDexFacade.isSdkDisabled()) {
                completion.handle(ActionHistoryError.SDK_DISABLED_STATE_ERROR.getError());
                return;
            }
            PushManager sdkMgr = SelveDexFacade.sdkManager;
            EventDispatcher eventDispatcher = (EventDispatcher) sdkMgr.pushController;
            eventDispatcher.dispatch(EventDispatcher.EventAction.GET_ALL_IN_APP_MESSAGE, completion);
        } catch (Exception e) {
            AbxLog.e(e, false);
            if(CommonUtils.notNull(completion))
                completion.handle(io.selvedex.sdk.domain.model.Error.of(e));
        }
    }

    public static EventDataListener getEventListener() {
        return eventListener;
    }

    /**
     * Hands the listener to sdkManager.getSubscriptionStatus. The parameter shadows the static
     * eventListener field, so this method neither stores the listener in this class nor changes
     * that field.
     */
    public static void registerListener(EventListener eventListener) {
        try {
            PushManager sdkMgr = SelveDexFacade.sdkManager;
            sdkMgr.getSubscriptionStatus(eventListener);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * Starts from the empty string, so the caller receives "" and not null when getUserId throws
     * or sdkManager is still null. Otherwise it returns whatever getUserId gives.
     */
    public static String getSelvedexId() {
        String userId = "";
        try {
            PushManager sdkMgr = SelveDexFacade.sdkManager;
            userId = sdkMgr.getUserId();
        } catch (Exception e) {
            AbxLog.e(e, false);
        }

        return userId;
    }

    /**
     * A missing manager counts as enabled. Before init, the guarded entry points therefore go on
     * and fail inside their own try blocks. An exception thrown by isSdkStopped is logged and also
     * yields false.
     */
    public static boolean isSdkDisabled() {
        if(CommonUtils.isNull(sdkManager)) { return false; }

        boolean isDisabled = false;
        try {
            isDisabled = sdkManager.isSdkStopped();
        } catch (Exception e) {
            AbxLog.e(e, false);
        }

        return isDisabled;
    }

    /**
     * Delegates with a null completion, so this form gives the caller no result back.
     */
    public static void login(String userId) {
        loginWithCompletion(userId, null);

    }

    /**
     * Rejects, in order, a disabled SDK, a null userId and a userId that is blank after trimming.
     * Each rejection is reported through the completion when one is given. For example, "  " trims
     * to "" and is rejected as empty, while " bob " passes; the untrimmed " bob " is then saved
     * and dispatched.
     */
    public static void loginWithCompletion(String userId, Completion<Result<Response>> completion) {
        try {
            if(isSdkDisabled()) {
                if(CommonUtils.notNull(completion))
                    completion.handle(io.selvedex.sdk.domain.model.Error.of("Selvedex is Disabled"));
                return;
            }

            if(userId == null) {
                AbxLog.e("userId is null", false);
                if(CommonUtils.notNull(completion))
                    completion.handle(io.selvedex.sdk.domain.model.Error.of("userId is null"));
                return;
            }

            // Trimming is used only for this emptiness test. The value saved and dispatched below
            // is the original string.
            if(CommonUtils.isNullOrEmpty(userId.trim())) {
                AbxLog.e("userId is empty", false);
                if(CommonUtils.notNull(completion))
                    completion.handle(io.selvedex.sdk.domain.model.Error.of("userId is empty"));
                return;
            }

            PushManager sdkManager = SelveDexFacade.sdkManager;
            // The user id is written to the data registry before the LOGIN dispatch, so it is
            // already saved if the dispatch throws. The remaining SettingUpdate arguments are
            // fixed literals passed as they stand.
            sdkManager.getDataRegistry()
                    .save(new SettingUpdate(
                            SettingKey.STRING_USER_ID,
                            userId,
                            5,
                            "com.igaworks.v2.core.SelveDexRm",
                            true
                    ));

            EventDispatcher eventDispatcher = (EventDispatcher) sdkManager.pushController;
            eventDispatcher.dispatch(EventDispatcher.EventAction.LOGIN, userId, completion);

        } catch (Exception e) {
            AbxLog.e( "login >> Error: ", e, false);
            if(CommonUtils.notNull(completion))
                completion.handle(io.selvedex.sdk.domain.model.Error.of(e));
        }
    }

    public static void logout() {
        logoutWithCompletion(null);
    }

    /**
     * Runs the same disabled check and completion reporting as loginWithCompletion, but has no
     * argument to validate.
     */
    public static void logoutWithCompletion(Completion<Result<Response>> completion) {
        try {
            if(isSdkDisabled()) {
                if(CommonUtils.notNull(completion))
                    completion.handle(io.selvedex.sdk.domain.model.Error.of("Selvedex is Disabled"));
                return;
            }

            PushManager sdkMgr = SelveDexFacade.sdkManager;
            // Clears the stored user id by saving null under the same STRING_USER_ID key that
            // login writes. This happens before LOGOUT is dispatched, mirroring the order in
            // login.
            sdkMgr.getDataRegistry()
                    .save(new SettingUpdate(
                            SettingKey.STRING_USER_ID,
                            null,
                            5,
                            "com.igaworks.v2.core.SelveDexRm",
                            true
                    ));
            EventDispatcher eventDispatcher = (EventDispatcher) sdkMgr.pushController;
            eventDispatcher.dispatch(EventDispatcher.EventAction.LOGOUT, completion);
        } catch (Exception e ) {
            AbxLog.e(e, false);
            if(CommonUtils.notNull(completion))
                completion.handle(io.selvedex.sdk.domain.model.Error.of(e));
        }
    }

    /**
     * Same contract as fetchInAppMessage. The disabled state and an exception report through the
     * completion. messageId is passed through unchecked.
     */
    public static void openInAppMessage(final String messageId, final Completion<Result<Empty>> completion) {
        try {
            if (SelveDexFacade.isSdkDisabled()) {
                completion.handle(ActionHistoryError.SDK_DISABLED_STATE_ERROR.getError());
                return;
            }

            PushManager sdkMgr = SelveDexFacade.sdkManager;
            EventDispatcher eventDispatcher = (EventDispatcher) sdkMgr.pushController;
            eventDispatcher.dispatch(EventDispatcher.EventAction.OPEN_IN_APP_MESSAGE, messageId, completion);

        } catch (Exception e) {
            AbxLog.e(e, false);
            if(CommonUtils.notNull(completion))
                completion.handle(io.selvedex.sdk.domain.model.Error.of(e));
        }
    }

    /**
     * Adds nothing to fcm.BundlePushNotification. The constructor only forwards the context and
     * bundle to the superclass.
     */
    public static class PushNotification extends fcm.BundlePushNotification {
        public PushNotification(Context context, Bundle bundle) {
            super(context, bundle);
        }
    }

    /**
     * Open set of share channels. The constants cover the known names, and fromName returns a
     * fresh instance for any other name. Reference comparison with == therefore only holds for
     * names that matched a constant.
     */
    public static class ShareChannel {
        public static final ShareChannel FACEBOOK = new ShareChannel("Facebook");
        public static final ShareChannel KAKAO_TALK = new ShareChannel("KakaoTalk");
        public static final ShareChannel KAKAO_STORY = new ShareChannel("KakaoStory");
        public static final ShareChannel LINE = new ShareChannel("Line");
        public static final ShareChannel WHATS_APP = new ShareChannel("whatsApp");
        public static final ShareChannel QQ = new ShareChannel("QQ");
        public static final ShareChannel WECHAT = new ShareChannel("WeChat");
        public static final ShareChannel SMS = new ShareChannel("SMS");
        public static final ShareChannel EMAIL = new ShareChannel("Email");
        public static final ShareChannel COPY_URL = new ShareChannel("copyUrl");
        public static final ShareChannel ETC = new ShareChannel("ETC");

        public String name;


        public String getName() {
            return name;
        }

        public ShareChannel(String name) {
            this.name = name;
        }




        /**
         * Compares case-insensitively against each constant's name in turn. For example, "email"
         * and "EMAIL" both return EMAIL, while "Other" returns a new ShareChannel("Other") that
         * keeps the caller's spelling. A null name throws a NullPointerException from
         * equalsIgnoreCase.
         */
        public static ShareChannel fromName(String name) {
            ShareChannel shareChannel;

            if (name.equalsIgnoreCase(ShareChannel.FACEBOOK.getName())) {
                shareChannel = ShareChannel.FACEBOOK;
            } else if (name.equalsIgnoreCase(ShareChannel.KAKAO_TALK.getName())) {
                shareChannel = ShareChannel.KAKAO_TALK;
            } else if (name.equalsIgnoreCase(ShareChannel.KAKAO_STORY.getName())) {
                shareChannel = ShareChannel.KAKAO_STORY;
            } else if (name.equalsIgnoreCase(ShareChannel.LINE.getName())) {
                shareChannel = ShareChannel.LINE;
            } else if (name.equalsIgnoreCase(ShareChannel.WHATS_APP.getName())) {
                shareChannel = ShareChannel.WHATS_APP;
            } else if (name.equalsIgnoreCase(ShareChannel.QQ.getName())) {
                shareChannel = ShareChannel.QQ;
            } else if (name.equalsIgnoreCase(ShareChannel.WECHAT.getName())) {
                shareChannel = ShareChannel.WECHAT;
            } else if (name.equalsIgnoreCase(ShareChannel.SMS.getName())) {
                shareChannel = ShareChannel.SMS;
            } else if (name.equalsIgnoreCase(ShareChannel.EMAIL.getName())) {
                shareChannel = ShareChannel.EMAIL;
            } else if (name.equalsIgnoreCase(ShareChannel.COPY_URL.getName())) {
                shareChannel = ShareChannel.COPY_URL;
            } else if (name.equalsIgnoreCase(ShareChannel.ETC.getName())) {
                shareChannel = ShareChannel.ETC;
            } else {
                shareChannel = new ShareChannel(name);
            }

            return shareChannel;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * Unlike ShareChannel, this lookup never creates an instance. It always returns one of the
     * four constants.
     */
    public static class PaymentType {
        public static final PaymentType CREDIT_CARD = new PaymentType("CreditCard");
        public static final PaymentType BANK_TRANSFER = new PaymentType("BankTransfer");
        public static final PaymentType MOBILE_PAYMENT = new PaymentType("MobilePayment");
        public static final PaymentType ETC = new PaymentType("ETC");

        public String name;


        public String getName() {
            return name;
        }

        public PaymentType(String name) {
            this.name = name;
        }




        /**
         * ETC is set before the checks, so every unmatched name falls back to it. For example,
         * "creditcard" returns CREDIT_CARD, while "Cash" and "etc" both return ETC. A null name
         * throws from equalsIgnoreCase.
         */
        public static PaymentType fromName(String name) {
            PaymentType paymentType = ETC;

            if (name.equalsIgnoreCase(PaymentType.CREDIT_CARD.getName())) {
                paymentType = PaymentType.CREDIT_CARD;
            } else if (name.equalsIgnoreCase(PaymentType.BANK_TRANSFER.getName())) {
                paymentType = PaymentType.BANK_TRANSFER;
            } else if (name.equalsIgnoreCase(PaymentType.MOBILE_PAYMENT.getName())) {
                paymentType = PaymentType.MOBILE_PAYMENT;
            }

            return paymentType;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * Pairs a country code with a currency code. toString returns the currency code, and that is
     * the value fromCurrencyCode compares against.
     */
    public static class CountryCurrency {
        public static final CountryCurrency KOREA = new CountryCurrency("KR", "KRW");
        public static final CountryCurrency USA = new CountryCurrency("US", "USD");
        public static final CountryCurrency JAPAN = new CountryCurrency("JP", "JPY");
        public static final CountryCurrency EUROPE = new CountryCurrency("EU", "EUR");
        public static final CountryCurrency UK = new CountryCurrency("UK", "GBP");
        public static final CountryCurrency CHINA = new CountryCurrency("CH", "CNY");
        public static final CountryCurrency TAIWAN = new CountryCurrency("TW", "TWD");
        public static final CountryCurrency HONG_KONG = new CountryCurrency("HK", "HKD");
        public static final CountryCurrency INDONESIA = new CountryCurrency("ID", "IDR");
        public static final CountryCurrency INDIA = new CountryCurrency("IN", "INR");
        public static final CountryCurrency RUSSIA = new CountryCurrency("RU", "RUB");
        public static final CountryCurrency THAILAND = new CountryCurrency("TH", "THB");
        public static final CountryCurrency VIETNAM = new CountryCurrency("VN", "VND");
        public static final CountryCurrency MALAYSIA = new CountryCurrency("MY", "MYR");

        public String countryCode;
        public String currencyCode;

        public CountryCurrency(String countryCode, String currencyCode) {
            this.countryCode = countryCode;
            this.currencyCode = currencyCode;
        }


        /**
         * Matches the currency code case-insensitively; for example, "usd" returns USA. An unknown
         * code such as "CAD" becomes a new instance that uses the input as both country code and
         * currency code. A null argument throws from equalsIgnoreCase.
         */
        public static CountryCurrency fromCurrencyCode(String currencyCode) {
            CountryCurrency countryCurrency;

            if (currencyCode.equalsIgnoreCase(CountryCurrency.KOREA.toString())) {
                countryCurrency = CountryCurrency.KOREA;
            } else if (currencyCode.equalsIgnoreCase(CountryCurrency.USA.toString())) {
                countryCurrency = CountryCurrency.USA;
            } else if (currencyCode.equalsIgnoreCase(CountryCurrency.JAPAN.toString())) {
                countryCurrency = CountryCurrency.JAPAN;
            } else if (currencyCode.equalsIgnoreCase(CountryCurrency.EUROPE.toString())) {
                countryCurrency = CountryCurrency.EUROPE;
            } else if (currencyCode.equalsIgnoreCase(CountryCurrency.UK.toString())) {
                countryCurrency = CountryCurrency.UK;
            } else if (currencyCode.equalsIgnoreCase(CountryCurrency.CHINA.toString())) {
                countryCurrency = CountryCurrency.CHINA;
            } else if (currencyCode.equalsIgnoreCase(CountryCurrency.TAIWAN.toString())) {
                countryCurrency = CountryCurrency.TAIWAN;
            } else if (currencyCode.equalsIgnoreCase(CountryCurrency.HONG_KONG.toString())) {
                countryCurrency = CountryCurrency.HONG_KONG;
            } else if (currencyCode.equalsIgnoreCase(CountryCurrency.INDONESIA.toString())) {
                countryCurrency = CountryCurrency.INDONESIA;
            } else if (currencyCode.equalsIgnoreCase(CountryCurrency.INDIA.toString())) {
                countryCurrency = CountryCurrency.INDIA;
            } else if (currencyCode.equalsIgnoreCase(CountryCurrency.RUSSIA.toString())) {
                countryCurrency = CountryCurrency.RUSSIA;
            } else if (currencyCode.equalsIgnoreCase(CountryCurrency.THAILAND.toString())) {
                countryCurrency = CountryCurrency.THAILAND;
            } else if (currencyCode.equalsIgnoreCase(CountryCurrency.VIETNAM.toString())) {
                countryCurrency = CountryCurrency.VIETNAM;
            } else if (currencyCode.equalsIgnoreCase(CountryCurrency.MALAYSIA.toString())) {
                countryCurrency = CountryCurrency.MALAYSIA;
            } else {
                countryCurrency = new CountryCurrency(currencyCode, currencyCode);
            }

            return countryCurrency;
        }

        @Override
        public String toString() {
            return this.currencyCode;
        }
    }

    public static class CategoryList {
        public LinkedList<String> categories = new LinkedList<>();


        /**
         * Holds at most five entries, kept in insertion order. Null or empty strings are skipped
         * silently and do not use a slot. Once five are stored, further calls only log at debug
         * level. For example, with four entries, adding "" leaves four, adding "a" makes five, and
         * adding "b" just logs. Returns this so calls can be chained.
         */
        public CategoryList addCategory(String category) {
            if (this.categories.size() < 5) {
                if (!CommonUtils.isNullOrEmpty(category)) {
                    this.categories.add(category);
                }
            } else {
                AbxLog.d("Skip adding more categories, MAX_COMMERCE_CATEGORY_NUMBER is 5", true);
            }
            return this;
        }
    }

    /**
     * Mutable product record with chained setters. currency and categories start as null, quantity
     * starts at 1 and the prices start at 0.0.
     */
    public static class CommerceProduct {
        public CountryCurrency currency;
        public CategoryList categories;
        public String productName = "";
        public String productId = "";
        public double price = 0.0;
        public int quantity = 1;
        public double discountPrice = 0.0;
        public double extraCost = 0.0;
        public JSONObject attributes = new JSONObject();

        public JSONObject getAttributes() {
            return this.attributes;
        }

        public CategoryList getCategories() {
            return this.categories;
        }

        public CountryCurrency getCurrency() {
            return this.currency;
        }

        public double getDiscountPrice() {
            return this.discountPrice;
        }

        public double getPrice() {
            return this.price;
        }

        public String getProductName() {
            return this.productName;
        }

        public String getProductId() {
            return this.productId;
        }

        public int getQuantity() {
            return this.quantity;
        }


        /**
         * A null model leaves the current attributes in place. Otherwise they are replaced by the
         * model's buildJson output under the caller id "CommerceProductModel", so a second call
         * keeps only the second model's attributes.
         */
        public CommerceProduct setAttributes(AttributeModel attrModel) {
            if(attrModel == null) return this;
            this.attributes = attrModel.buildJson("CommerceProductModel");
            return this;
        }

        public CommerceProduct setCategories(CategoryList categories) {
            this.categories = categories;
            return this;
        }

        public CommerceProduct setCurrency(CountryCurrency currency) {
            this.currency = currency;
            return this;
        }

        public CommerceProduct setDiscountPrice(double discountPrice) {
            this.discountPrice = discountPrice;
            return this;
        }

        public CommerceProduct setPrice(double price) {
            this.price = price;
            return this;
        }

        public CommerceProduct setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public CommerceProduct setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public CommerceProduct setQuantity(int quantity) {
            this.quantity = quantity;
            return this;
        }
    }

    public interface InAppListener {
        void onInAppMessageResult(RemotePushClickResult inAppClickResult);
    }

    public interface InAppMessagesListener {
        void onInAppMessagesReceived(List<SelfServeInAppMessage> messages);
    }

    public static class LoginProvider {
        public static final LoginProvider KAKAO = new LoginProvider("Kakao");
        public static final LoginProvider NAVER = new LoginProvider("Naver");
        public static final LoginProvider LINE = new LoginProvider("Line");
        public static final LoginProvider GOOGLE = new LoginProvider("Google");
        public static final LoginProvider FACEBOOK = new LoginProvider("Facebook");
        public static final LoginProvider TWITTER = new LoginProvider("Twitter");
        public static final LoginProvider WHATS_APP = new LoginProvider("whatsApp");
        public static final LoginProvider QQ = new LoginProvider("QQ");
        public static final LoginProvider WECHAT = new LoginProvider("WeChat");
        public static final LoginProvider ETC = new LoginProvider("ETC");

        public String name;


        public LoginProvider(String name) {
            this.name = name;
        }




        /**
         * Maps codes 1 to 9 to the named providers. Every other value, including 0 and negative
         * numbers, returns ETC. This class offers no lookup by name.
         */
        public static LoginProvider fromCode(int code) {
            LoginProvider loginProvider;

            if (code == 1) {
                loginProvider = LoginProvider.KAKAO;
            } else if (code == 2) {
                loginProvider = LoginProvider.NAVER;
            } else if (code == 3) {
                loginProvider = LoginProvider.LINE;
            } else if (code == 4) {
                loginProvider = LoginProvider.GOOGLE;
            } else if (code == 5) {
                loginProvider = LoginProvider.FACEBOOK;
            } else if (code == 6) {
                loginProvider = LoginProvider.TWITTER;
            } else if (code == 7) {
                loginProvider = LoginProvider.WHATS_APP;
            } else if (code == 8) {
                loginProvider = LoginProvider.QQ;
            } else if (code == 9) {
                loginProvider = LoginProvider.WECHAT;
            } else {
                loginProvider = LoginProvider.ETC;
            }

            return loginProvider;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * Empty subclass; all behavior comes from fcm.PushBroadcastReceiver.
     */
    public static class PushReceiver extends fcm.PushBroadcastReceiver {
    }

    /**
     * Empty subclass; all behavior comes from fcm.PushMessagingService.
     */
    public static class PushService extends fcm.PushMessagingService {
    }

    public interface EventListener {
        void onEventReceived(SubscriptionStatusResult result);
    }

    public interface SubscriptionListener {
        void onSubscriptionChanged(SetSubscriptionStatusResult result);
    }

    public interface PurchaseListener {
        void onPurchaseResult(ErrorResult result);
    }

    public interface DeeplinkListener {
        void onDeeplinkResult(DeeplinkResult result);
    }

    public interface UserIdentityListener {
        void onUserIdentityResult(SetCiProfileResult userIdentityResult);
    }

    public static class IdentityProvider {
        public static final IdentityProvider KAKAO = new IdentityProvider("Kakao");
        public static final IdentityProvider NAVER = new IdentityProvider("Naver");
        public static final IdentityProvider LINE = new IdentityProvider("Line");
        public static final IdentityProvider GOOGLE = new IdentityProvider("Google");
        public static final IdentityProvider FACEBOOK = new IdentityProvider("Facebook");
        public static final IdentityProvider TWITTER = new IdentityProvider("Twitter");
        public static final IdentityProvider WHATS_APP = new IdentityProvider("whatsApp");
        public static final IdentityProvider QQ = new IdentityProvider("QQ");
        public static final IdentityProvider WECHAT = new IdentityProvider("WeChat");
        public static final IdentityProvider USER_ID = new IdentityProvider("UserId");
        public static final IdentityProvider ETC = new IdentityProvider("ETC");
        public static final IdentityProvider SK_TID = new IdentityProvider("SkTid");
        public static final IdentityProvider APPLE_ID = new IdentityProvider("AppleId");

        public String name;

        public IdentityProvider(String name) { this.name = name; }




        /**
         * Codes 1 to 10, 12 and 13 map to named providers. Code 11 and every other value fall
         * through to ETC, so fromCode(11) and fromCode(99) both return ETC.
         */
        public static IdentityProvider fromCode(int code) {
            IdentityProvider idProvider;

            if (code == 1) {
                idProvider = IdentityProvider.KAKAO;
            } else if (code == 2) {
                idProvider = IdentityProvider.NAVER;
            } else if (code == 3) {
                idProvider = IdentityProvider.LINE;
            } else if (code == 4) {
                idProvider = IdentityProvider.GOOGLE;
            } else if (code == 5) {
                idProvider = IdentityProvider.FACEBOOK;
            } else if (code == 6) {
                idProvider = IdentityProvider.TWITTER;
            } else if (code == 7) {
                idProvider = IdentityProvider.WHATS_APP;
            } else if (code == 8) {
                idProvider = IdentityProvider.QQ;
            } else if (code == 9) {
                idProvider = IdentityProvider.WECHAT;
            } else if (code == 10) {
                idProvider = IdentityProvider.USER_ID;
            } else if (code == 12) {
                idProvider = IdentityProvider.SK_TID;
            } else if (code == 13) {
                idProvider = IdentityProvider.APPLE_ID;
            } else {
                idProvider = IdentityProvider.ETC;
            }

            return idProvider;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    public static class AttributeModel {
        public JSONObject attributes = new JSONObject();

        /**
         * Normalizes the key before checking it. The pair is dropped without a log when the key is
         * empty after normalization, longer than 50 characters, or rejected by isValidKey. A
         * repeated key replaces the earlier value, because JSONObject.put overwrites. A
         * JSONException from put is logged and the model is returned unchanged.
         */
        public AttributeModel addAttribute(String key, Object value) {
            try {
                key = AttributeUtils.normalizeKey(key);
                if(CommonUtils.isNullOrEmpty(key))
                    return this;

                if(key.length() > 50)
                    return this;

                if(AttributeUtils.isValidKey(key)) {
                    this.attributes.put(key, value);
                }
            }catch (JSONException e) {
                AbxLog.e(e, true);
            }

            return this;
        }

        /**
         * When attributes is non-null, the local variable refers to that same object instead of a
         * new one. The steps then run as filterValues, limitKeys with callerId, and truncate, with
         * both limits taken from sdkManager.getMaxPropertyKeys. If any step throws, including when
         * sdkManager is null, the error is logged and the unprocessed attributes are returned.
         */
        public JSONObject buildJson(String callerId) {
            JSONObject jsonAttribute = new JSONObject();

            if(this.attributes != null) {
                jsonAttribute = this.attributes;
            }

            try {
                jsonAttribute = CommonUtils.truncate(
                        AttributeUtils.limitKeys(AttributeUtils.filterValues(jsonAttribute), callerId, sdkManager.getMaxPropertyKeys()),
                        sdkManager.getMaxPropertyKeys());
            } catch (Exception e) {
                AbxLog.e(e, false);
            }

            return jsonAttribute;
        }
    }

    public static class UserPropertyModel {
        public JSONObject properties = new JSONObject();



        /**
         * A disabled SDK drops the pair silently. A null or empty property name or a null value
         * drops it with a warning. Past those checks, the same empty, 50-character and isValidKey
         * rules as AttributeModel.addAttribute apply to the normalized name.
         */
        private void addProperty(String property, Object value) {
            if(isSdkDisabled()) { return ; }

            if(CommonUtils.isNullOrEmpty(property)) {
                AbxLog.w("Ignore addToUserProperties function :: property is null or empty string",
                        true);
                return ;
            }

            if(value == null) {
                AbxLog.w(String.format("Ignore addToUserProperties function :: null value for property %s",
                        property), true);
                return;
            }

            try {
                // The remaining checks run on the normalized name. The length limit and the
                // reserved-name renaming therefore see that form, not the caller's text.
                property = AttributeUtils.normalizeKey(property);
                if(CommonUtils.isNullOrEmpty(property))
                    return ;

                if(property.length() > 50)
                    return ;

                if(AttributeUtils.isValidKey(property)) {
                    // reserved names get the custom "c:" prefix
                    if(property.equals("user_id"))
                        property = "c:" + property;

                    if(property.equals("age"))
                        property = "c:" + property;

                    if(property.equals("gender"))
                        property = "c:" + property;

                    // Only exact matches are renamed. For example, a normalized name equal to
                    // "age" is stored under "c:age", while "ages" keeps its name. A repeated name
                    // overwrites the earlier value.
                    this.properties.put(property, value);
                }

            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
        }

        /**
         * Returns this even when addProperty dropped the pair. A chained build therefore never
         * learns which properties were rejected.
         */
        public UserPropertyModel withProperty(String property, Object value) {
            addProperty(property, value);
            return this;
        }
    }

    public interface EventDataListener {
        void onEventDataReceived(EventData eventData);
    }

    public enum ThemeColor {
        WHITE,
        BLACK,
        BLUE,
        YELLOW,
        RED,
        GREEN
    }

    /**
     * Each constant carries an upload period in milliseconds: 30, 60 and 120 seconds.
     */
    public enum UploadTimeInterval {
        MIN(30000),
        NORMAL(60000),
        MAX(120000);

        private final int intervalMillis;

        private UploadTimeInterval(int intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public int getIntervalMillis() {
            return this.intervalMillis;
        }
    }

    /**
     * Each constant carries an event count: 10, 30 or 60.
     */
    public enum UploadCountInterval {
        MIN(10),
        NORMAL(30),
        MAX(60);

        private final int count;

        private UploadCountInterval(int count) {
            this.count = count;
        }

        public int getCount() {
            return this.count;
        }
    }

    /**
     * The codes are not in declaration order: MALE is 2, FEMALE 1 and UNKNOWN 0. setGender sends
     * the code, not the name.
     */
    public enum Gender {
        MALE(2),
        FEMALE(1),
        UNKNOWN(0);


        private final int code;

        private Gender(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Sends an event of type "abx" instead of "custom". eventParams is converted to a map
     * directly, without the parseValueWithDataType step, and there is no isSdkDisabled check.
     */
    public static void logSdkEvent(String eventName, JSONObject eventParams) {
        try {
            PushManager sdkMgr = SelveDexFacade.sdkManager;
            EventRequest sdkEvent = new EventRequest("abx", eventName,
                    CommonUtils.getMapFromJSONObject(eventParams), 0L, 0L);
            ((EventDispatcher) sdkMgr.pushController).dispatch(sdkEvent);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    public static void logProductEvents(List<CommerceProduct> products, String eventName, JSONObject eventParams) {
        try {
            // products are sent in pages of at most 100
            List<List<CommerceProduct>> sliceList = CommonUtils.split(products, 100);
            // Collects one JSONArray per slice. A slice whose conversion throws JSONException is
            // logged and left out, while the other slices still go through. For example, 250
            // products give slices of 100, 100 and 50 and, without errors, three commerce objects.
            ArrayList<JSONArray> productsJSONArrayList = new ArrayList<>();

            ArrayList<JSONObject> commerceData = new ArrayList<>();

            for (List<CommerceProduct> list: sliceList) {
                JSONArray productsJSONArray = new JSONArray();
                try {
                    productsJSONArray = AttributeUtils.toProductsJson(list);
                    productsJSONArrayList.add(productsJSONArray);
                } catch (JSONException e) {
                    AbxLog.e(e, false);
                }
            }

            for (JSONArray value: productsJSONArrayList) {
                // Every page is combined with the same event parameters. Those parameters pass
                // through parseValueWithDataType with FixType.PREFIX once per page.
                JSONObject commerceJSON = AttributeUtils.toCommerceJson(value,
                        CommonUtils.parseValueWithDataType(eventParams, CommonUtils.FixType.PREFIX)
                );

                commerceData.add(commerceJSON);
            }

            PushManager sdkMgr = SelveDexFacade.sdkManager;
            EventDispatcher eventDispatcher = (EventDispatcher) sdkMgr.pushController;
            // All pages go to the dispatcher as one LOG_SAME_EVENT_WITH_PAGING action, carrying
            // the shared event name and the "abx" type. This method makes no isSdkDisabled check.
            eventDispatcher.dispatch(EventDispatcher.EventAction.LOG_SAME_EVENT_WITH_PAGING, eventName, "abx", commerceData);

        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * A disabled SDK or a null model ends the call, the second with a warning.
     */
    public static void saveUserProperties(UserPropertyModel userPropertyModel) {
        try {
            if(isSdkDisabled()) { return ; }

            if(userPropertyModel == null) {
                AbxLog.w("Ignore saveUserProperties function :: null value for userProperties", true);
                return;
            }

            PushManager sdkMgr = SelveDexFacade.sdkManager;
            JSONObject properties = userPropertyModel.properties;
            SdkMarker controller = sdkMgr.pushController;
            // The model's properties object goes to buildUserPropertyEvent without a copy being
            // made here. The resulting event is what SAVE_USER_PROPERTY dispatches.
            UserPropertyEvent userProfileEvent = sdkMgr.buildUserPropertyEvent(properties);
            EventDispatcher eventDispatcher = (EventDispatcher) controller;
            eventDispatcher.dispatch(EventDispatcher.EventAction.SAVE_USER_PROPERTY, userProfileEvent);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * Wraps the age in a one-property model under "abx:age". addProperty's normalization, validity
     * check and reserved-name rule then decide what is stored, and saveUserProperties checks the
     * disabled state again before dispatching.
     */
    public static void setAge(int age) {
        try {
            if(isSdkDisabled()) return ;

            UserPropertyModel userPropertyModel = new UserPropertyModel();
            userPropertyModel = userPropertyModel.withProperty("abx:age", age);
            saveUserProperties(userPropertyModel);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * Writes the chosen count straight into the countInterval field of the AppComponent's upload
     * trigger; for example, MIN sets it to 10. Unlike the time setter, this does not restart the
     * trigger. A null argument throws at getCount, and the catch leaves the trigger as it was.
     */
    public static void setEventUploadCountInterval(UploadCountInterval eventUploadCountInterval) {
        try {

            if(isSdkDisabled()) { return ; }

            final int MIN_INTERVAL_COUNT = UploadCountInterval.MIN.getCount();
            final int NORM_INTERVAL_COUNT = UploadCountInterval.NORMAL.getCount();
            final int MAX_INTERVAL_COUNT = UploadCountInterval.MAX.getCount();

            int uploadInterval = eventUploadCountInterval.getCount();
            if (      !(uploadInterval == MIN_INTERVAL_COUNT
                    || uploadInterval == NORM_INTERVAL_COUNT
                    || uploadInterval == MAX_INTERVAL_COUNT))
            { uploadInterval = NORM_INTERVAL_COUNT; }

            ((AppComponent) sdkManager.sdkComponent).uploadTrigger.countInterval = uploadInterval;

            AbxLog.v("set EventUploadCountInterval : " + uploadInterval, true);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * A null argument throws at getIntervalMillis, and the catch leaves the trigger untouched.
     */
    public static void setEventUploadTimeInterval(UploadTimeInterval eventUploadTimeInterval) {
        try {
            if(isSdkDisabled()) return ;

            final int MIN_INTERVAL_MILLIS = UploadTimeInterval.MIN.getIntervalMillis();
            final int NORM_INTERVAL_MILLIS = UploadTimeInterval.NORMAL.getIntervalMillis();
            final int MAX_INTERVAL_MILLIS = UploadTimeInterval.MAX.getIntervalMillis();

            int uploadInterval = eventUploadTimeInterval.getIntervalMillis();
            if (      !(uploadInterval == MIN_INTERVAL_MILLIS
                    || uploadInterval == NORM_INTERVAL_MILLIS
                    || uploadInterval == MAX_INTERVAL_MILLIS))
            { uploadInterval = NORM_INTERVAL_MILLIS; }

            // The new period is stored before stop and start are called, so the restart happens
            // with the new value already in place. For example, MAX stores 120000 and then
            // restarts the trigger.
            EventUploadTrigger uploadTrigger = ((AppComponent) sdkManager.sdkComponent).uploadTrigger;
            uploadTrigger.periodMillis = uploadInterval;
            uploadTrigger.stop();
            uploadTrigger.start();

            AbxLog.v("set EventUploadTimeInterval : " + uploadInterval, true);

        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * A null gender is logged and replaced by UNKNOWN, so code 0 is sent. Otherwise the numeric
     * code is stored under "abx:gender"; for example, FEMALE sends 1.
     */
    public static void setGender(Gender gender) {
        try {
            if(isSdkDisabled()) return ;

            if(gender == null) {
                AbxLog.i("setGender: null value for gender >> Auto change null to AbxGender.UNKNOWN", true);
                gender = Gender.UNKNOWN;
            }
            UserPropertyModel userPropModel = new UserPropertyModel();
            userPropModel = userPropModel.withProperty("abx:gender", gender.getCode());
            saveUserProperties(userPropModel);

        } catch (Exception e)  { AbxLog.e(e, false); }
    }

    /**
     * Passes the value and listener to setCiProperty under a fixed "abx:" key. This method checks
     * neither the disabled state nor a null value.
     */
    public static void setKakaoId(String kakaoId, UserIdentityListener userIdentityListener) {
        try {
            PushManager sdkMgr = SelveDexFacade.sdkManager;
            sdkMgr.setCiProperty("abx:kakao_id", kakaoId, userIdentityListener);
        } catch (Exception e) { AbxLog.e(e, false); }
    }

    /**
     * Takes the same path as the method above, with the phone-number key. A null number is passed
     * on unchecked.
     */
    public static void setPhoneNumber(String phoneNumber, UserIdentityListener userIdentityListener) {
        try {
            PushManager sdkMgr = SelveDexFacade.sdkManager;
            sdkMgr.setCiProperty("abx:phone_number", phoneNumber, userIdentityListener);
        } catch (Exception e) {
            AbxLog.e(e,false);
        }
    }

    /**
     * Forwards the flag to setPushEnabled without an isSdkDisabled check. An exception, such as
     * the one raised by a call before init, is only logged.
     */
    public static void setAgreement(boolean agreement) {
        try {
            PushManager sdkMgr = SelveDexFacade.sdkManager;
            sdkMgr.setPushEnabled(agreement);
        } catch(Exception e) { AbxLog.e(e, false); }
    }

    /**
     * Forwards the id to the manager as given, null included, without an isSdkDisabled check. An
     * exception is only logged.
     */
    public static void setExternalId(String externalId) {
        try {
            PushManager sdkMgr = SelveDexFacade.sdkManager;
            sdkMgr.setExternalId(externalId);
        } catch (Exception e) { AbxLog.e(e, false); }
    }
}
