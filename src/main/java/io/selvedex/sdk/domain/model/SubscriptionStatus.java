/*
 * Holds nine notification subscription flags, each SUBSCRIBED, UNSUBSCRIBED or UNDEFINED. They are
 * one informative flag plus an overall marketing flag and an at-night marketing flag, with the
 * latter two also kept for each of three channels. The nested Builder creates an instance up front
 * and fills it; its setters ignore UNDEFINED, so a flag set through the Builder cannot be cleared
 * again. The abx: and RESPONSE_ string constants are only declared here, and no method in this
 * class reads them.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;

public class SubscriptionStatus {

    /**
     * UNDEFINED is the starting value of every flag field.
     */
    public enum Type {
        SUBSCRIBED, UNSUBSCRIBED, UNDEFINED
    }

    /**
     * Keys for the informative flag and for the overall and per-channel marketing flags, matching
     * the fields below by name.
     */
    public static final String INFORMATIVE_NOTIFICATION_FLAG = "abx:info_flag";
    public static final String MARKETING_NOTIFICATION_FLAG = "abx:mkt_flag";
    public static final String MARKETING_NOTIFICATION_FLAG_FOR_PUSH_CHANNEL = "abx:mkt_push_flag";
    public static final String MARKETING_NOTIFICATION_FLAG_FOR_SMS_CHANNEL = "abx:mkt_sms_flag";
    public static final String MARKETING_NOTIFICATION_FLAG_FOR_KAKAO_CHANNEL = "abx:mkt_kakao_flag";

    /**
     * At-night counterparts of the marketing keys above.
     */
    public static final String MARKETING_NOTIFICATION_AT_NIGHT_FLAG = "abx:night_flag";
    public static final String MARKETING_NOTIFICATION_AT_NIGHT_FLAG_FOR_PUSH_CHANNEL = "abx:night_push_flag";
    public static final String MARKETING_NOTIFICATION_AT_NIGHT_FLAG_FOR_SMS_CHANNEL = "abx:night_sms_flag";
    public static final String MARKETING_NOTIFICATION_AT_NIGHT_FLAG_FOR_KAKAO_CHANNEL = "abx:night_kakao_flag";

    /**
     * Names of result fields; unused within this class.
     */
    public static final String RESPONSE_RESULT_CODE = "result_code";
    public static final String RESPONSE_RESULT_MSG = "result_msg";
    public static final String RESPONSE_RESULT_DATA = "result_data";
    public static final String RESPONSE_PROPERTIES = "properties";

    /**
     * Fields are public and mutable, so code outside the Builder can assign any value, including
     * UNDEFINED.
     */
    public Type informativeNotificationFlag = Type.UNDEFINED;
    public Type marketingNotificationFlag = Type.UNDEFINED;
    public Type marketingNotificationFlagForPushChannel = Type.UNDEFINED;
    public Type marketingNotificationFlagForSmsChannel = Type.UNDEFINED;
    public Type marketingNotificationFlagForKakaoChannel = Type.UNDEFINED;
    public Type marketingNotificationAtNightFlag = Type.UNDEFINED;
    public Type marketingNotificationAtNightFlagForPushChannel = Type.UNDEFINED;
    public Type marketingNotificationAtNightFlagForSmsChannel = Type.UNDEFINED;
    public Type marketingNotificationAtNightFlagForKakaoChannel = Type.UNDEFINED;

    /**
     * Each getter returns the field as it stands, which is UNDEFINED for a flag never set.
     */
    public Type getInformativeNotificationFlag() {
        return informativeNotificationFlag;
    }

    public Type getMarketingNotificationAtNightFlag() {
        return marketingNotificationAtNightFlag;
    }

    public Type getMarketingNotificationAtNightFlagForKakaoChannel() {
        return marketingNotificationAtNightFlagForKakaoChannel;
    }

    public Type getMarketingNotificationAtNightFlagForPushChannel() {
        return marketingNotificationAtNightFlagForPushChannel;
    }

    public Type getMarketingNotificationAtNightFlagForSmsChannel() {
        return marketingNotificationAtNightFlagForSmsChannel;
    }

    public Type getMarketingNotificationFlag() {
        return marketingNotificationFlag;
    }

    public Type getMarketingNotificationFlagForKakaoChannel() {
        return marketingNotificationFlagForKakaoChannel;
    }

    public Type getMarketingNotificationFlagForPushChannel() {
        return marketingNotificationFlagForPushChannel;
    }

    public Type getMarketingNotificationFlagForSmsChannel() {
        return marketingNotificationFlagForSmsChannel;
    }

    /**
     * Turns a flag into a display label; UNDEFINED falls through to default and also gives
     * "Undefined". A null argument throws NullPointerException at the switch.
     */
    public String getStringBySubscriptionStatus(Type subscriptionStatus) {
        switch (subscriptionStatus) {
            case SUBSCRIBED:
                return "Subscribed";
            case UNSUBSCRIBED:
                return "Unsubscribed";
            case UNDEFINED:
            default:
                return "Undefined";
        }
    }

    /**
     * True only for SUBSCRIBED or UNSUBSCRIBED; a null type throws NullPointerException from the
     * equals call.
     */
    public boolean isSetAvailableSubscriptionType(Type type) {
        return !type.equals(Type.UNDEFINED);
    }

    /**
     * Wraps one SubscriptionStatus created in the constructor; every setter mutates it and returns
     * this for chaining.
     */
    public static class Builder {
        public SubscriptionStatus subscriptionStatus;

        public Builder() {
            subscriptionStatus = new SubscriptionStatus();
        }

        /**
         * Returns the same instance each time, so setters called after build also change objects
         * already returned.
         */
        public SubscriptionStatus build() {
            return subscriptionStatus;
        }

        public Builder setInformativeNotificationFlag(SubscriptionStatus.Type informativeNotificationFlag) {
            // UNDEFINED is rejected with an error log and the builder returned unchanged, keeping
            // the earlier value; null passes this check and is stored.
            if (SubscriptionStatus.Type.UNDEFINED.equals(informativeNotificationFlag)) {
                AbxLog.e("invalid format: UNDEFINED is not allowed", false);
                return this;
            }
            subscriptionStatus.informativeNotificationFlag = informativeNotificationFlag;
            return this;
        }

        public Builder setMarketingNotificationAtNightFlag(SubscriptionStatus.Type marketingNotificationAtNightFlag) {
            // Same guard as every setter: UNDEFINED is logged and ignored. Example: setting
            // SUBSCRIBED and then UNDEFINED leaves SUBSCRIBED.
            if (SubscriptionStatus.Type.UNDEFINED.equals(marketingNotificationAtNightFlag)) {
                AbxLog.e("invalid format: UNDEFINED is not allowed", false);
                return this;
            }
            subscriptionStatus.marketingNotificationAtNightFlag = marketingNotificationAtNightFlag;
            return this;
        }

        public Builder setMarketingNotificationAtNightFlagForKakaoChannel(SubscriptionStatus.Type marketingNotificationAtNightFlagForKakaoChannel) {
            // At-night flag for one channel; UNDEFINED leaves the current value in place.
            if (SubscriptionStatus.Type.UNDEFINED.equals(marketingNotificationAtNightFlagForKakaoChannel)) {
                AbxLog.e("invalid format: UNDEFINED is not allowed", false);
                return this;
            }
            subscriptionStatus.marketingNotificationAtNightFlagForKakaoChannel = marketingNotificationAtNightFlagForKakaoChannel;
            return this;
        }

        public Builder setMarketingNotificationAtNightFlagForPushChannel(SubscriptionStatus.Type marketingNotificationAtNightFlagForPushChannel) {
            // Another channel's at-night flag, guarded the same way.
            if (SubscriptionStatus.Type.UNDEFINED.equals(marketingNotificationAtNightFlagForPushChannel)) {
                AbxLog.e("invalid format: UNDEFINED is not allowed", false);
                return this;
            }
            subscriptionStatus.marketingNotificationAtNightFlagForPushChannel = marketingNotificationAtNightFlagForPushChannel;
            return this;
        }

        public Builder setMarketingNotificationAtNightFlagForSmsChannel(SubscriptionStatus.Type marketingNotificationAtNightFlagForSmsChannel) {
            // Third channel's at-night flag; an UNDEFINED argument only logs an error.
            if (SubscriptionStatus.Type.UNDEFINED.equals(marketingNotificationAtNightFlagForSmsChannel)) {
                AbxLog.e("invalid format: UNDEFINED is not allowed", false);
                return this;
            }
            subscriptionStatus.marketingNotificationAtNightFlagForSmsChannel = marketingNotificationAtNightFlagForSmsChannel;
            return this;
        }

        public Builder setMarketingNotificationFlag(SubscriptionStatus.Type marketingNotificationFlag) {
            // Overall marketing flag, kept apart from the per-channel flags, which this setter
            // does not touch.
            if (SubscriptionStatus.Type.UNDEFINED.equals(marketingNotificationFlag)) {
                AbxLog.e("invalid format: UNDEFINED is not allowed", false);
                return this;
            }
            subscriptionStatus.marketingNotificationFlag = marketingNotificationFlag;
            return this;
        }

        public Builder setMarketingNotificationFlagForKakaoChannel(SubscriptionStatus.Type marketingNotificationFlagForKakaoChannel) {
            // Per-channel marketing flag; UNDEFINED is ignored with an error log.
            if (SubscriptionStatus.Type.UNDEFINED.equals(marketingNotificationFlagForKakaoChannel)) {
                AbxLog.e("invalid format: UNDEFINED is not allowed", false);
                return this;
            }
            subscriptionStatus.marketingNotificationFlagForKakaoChannel = marketingNotificationFlagForKakaoChannel;
            return this;
        }

        public Builder setMarketingNotificationFlagForPushChannel(SubscriptionStatus.Type marketingNotificationFlagForPushChannel) {
            // Per-channel marketing flag; the guard runs before any assignment, so a rejected call
            // has no effect beyond the log.
            if (SubscriptionStatus.Type.UNDEFINED.equals(marketingNotificationFlagForPushChannel)) {
                AbxLog.e("invalid format: UNDEFINED is not allowed", false);
                return this;
            }
            subscriptionStatus.marketingNotificationFlagForPushChannel = marketingNotificationFlagForPushChannel;
            return this;
        }

        public Builder setMarketingNotificationFlagForSmsChannel(SubscriptionStatus.Type marketingNotificationFlagForSmsChannel) {
            // Per-channel marketing flag; like the other setters it returns this whether or not
            // the value was accepted.
            if (SubscriptionStatus.Type.UNDEFINED.equals(marketingNotificationFlagForSmsChannel)) {
                AbxLog.e("invalid format: UNDEFINED is not allowed", false);
                return this;
            }
            subscriptionStatus.marketingNotificationFlagForSmsChannel = marketingNotificationFlagForSmsChannel;
            return this;
        }
    }

}
