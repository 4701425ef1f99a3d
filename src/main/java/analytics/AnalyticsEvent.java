package analytics;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Allowed list of Flurry events and their corresponding event parameters. Event names use the
 * format Flurry.[EventName].
 */

public enum AnalyticsEvent {
	// AD EVENTS
	/**
	 * Send when an ad is clicked.
	 */  AD_CLICK("Flurry.AdClick", EventParamGroups.NO_PARAMS, EventParamSets.AD_PARAMS),
	/**
	 * Send when an ad is seen.
	 */  AD_IMPRESSION("Flurry.AdImpression", EventParamGroups.NO_PARAMS, EventParamSets.AD_PARAMS),
	/**
	 * Send when an ad is completed or rewarded.
	 */  AD_REWARDED("Flurry.AdRewarded", EventParamGroups.NO_PARAMS, EventParamSets.AD_PARAMS),
	/**
	 * Send when a previously-shown ad is skipped.
	 */  AD_SKIPPED("Flurry.AdSkipped", EventParamGroups.NO_PARAMS, EventParamSets.AD_PARAMS),
	// CURRENCY EVENTS
	/**
	 * Send when a player spends in-game currency.
	 */  CREDITS_SPENT("Flurry.CreditsSpent", EventParamGroups.MONETARY_PARAMS, EventParamSets.CREDITS_PARAMS),
	/**
	 * Send when a player purchases in-game currency using real-world money.
	 */  CREDITS_PURCHASED("Flurry.CreditsPurchased", EventParamGroups.MONETARY_PARAMS, EventParamSets.CREDITS_PARAMS),
	/**
	 * Send when a player earns in-game currency for free.
	 */  CREDITS_EARNED("Flurry.CreditsEarned", EventParamGroups.MONETARY_PARAMS, EventParamSets.CREDITS_PARAMS),
	// GAMING / ENGAGEMENT EVENTS
	/**
	 * Send when a player earns an achievement.
	 */  ACHIEVEMENT_UNLOCKED("Flurry.AchievementUnlocked", EventParamGroups.NO_PARAMS, EventParamSets.ACHIEVEMENT_PARAMS),
	/**
	 * Send when a player completes a level.
	 */  LEVEL_COMPLETED("Flurry.LevelCompleted", EventParamGroups.LEVEL_NUMBER_PARAMS, EventParamSets.LEVEL_PARAMS),
	/**
	 * Send when a player fails to complete a level.
	 */  LEVEL_FAILED("Flurry.LevelFailed", EventParamGroups.LEVEL_NUMBER_PARAMS, EventParamSets.LEVEL_PARAMS),
	/**
	 * Send when a player levels up.
	 */  LEVEL_UP("Flurry.LevelUp", EventParamGroups.LEVEL_NUMBER_PARAMS, EventParamSets.LEVEL_PARAMS),
	/**
	 * Send when a player begins a level.
	 */  LEVEL_STARTED("Flurry.LevelStarted", EventParamGroups.LEVEL_NUMBER_PARAMS, EventParamSets.LEVEL_PARAMS),
	/**
	 * Send when a user skips or bypasses a level.
	 */  LEVEL_SKIP("Flurry.LevelSkip", EventParamGroups.LEVEL_NUMBER_PARAMS, EventParamSets.LEVEL_PARAMS),
	/**
	 * Send when a player's score is posted.
	 */  SCORE_POSTED("Flurry.ScorePosted", EventParamGroups.SCORE_ONLY_PARAMS, EventParamSets.SCORE_PARAMS),
	// CONTENT DISCOVERY EVENTS
	/**
	 * Send when a content element is rated.
	 */  CONTENT_RATED("Flurry.ContentRated", EventParamGroups.CONTENT_RATING_PARAMS, EventParamSets.CONTENT_PARAMS),
	/**
	 * Send when a content element is viewed.
	 */  CONTENT_VIEWED("Flurry.ContentViewed", EventParamGroups.CONTENT_ID_PARAMS, EventParamSets.CONTENT_PARAMS),
	/**
	 * Send when a content element is saved or favorited.
	 */  CONTENT_SAVED("Flurry.ContentSaved", EventParamGroups.CONTENT_ID_PARAMS, EventParamSets.CONTENT_PARAMS),
	/**
	 * Send when a user customizes a product.
	 */  PRODUCT_CUSTOMIZED("Flurry.ProductCustomized", EventParamGroups.NO_PARAMS, EventParamSets.NO_PARAMS),
	// ACCOMPLISHMENT EVENTS
	/**
	 * Send when an app session is activated.
	 */  APP_ACTIVATED("Flurry.AppActivated", EventParamGroups.NO_PARAMS, EventParamSets.NO_PARAMS),
	/**
	 * Send when a user submits a form, application or request.
	 */  APPLICATION_SUBMITTED("Flurry.ApplicationSubmitted", EventParamGroups.NO_PARAMS, EventParamSets.NO_PARAMS),
	// COMMERCE EVENTS
	/**
	 * Send when an item is added to the shopping cart.
	 */  ADD_ITEM_TO_CART("Flurry.AddItemToCart", EventParamGroups.CREDIT_PARAMS, EventParamSets.CART_PARAMS),
	/**
	 * Send when an item is added to a wish list.
	 */  ADD_ITEM_TO_WISH_LIST("Flurry.AddItemToWishList", EventParamGroups.CREDIT_PARAMS, EventParamSets.CART_PARAMS),
	/**
	 * Send when an order is submitted.
	 */  COMPLETED_CHECKOUT("Flurry.CompletedCheckout", EventParamGroups.ITEM_COUNT_PARAMS, EventParamSets.CHECKOUT_PARAMS),
	/**
	 * Send when payment info is added during checkout.
	 */  PAYMENT_INFO_ADDED("Flurry.PaymentInfoAdded", EventParamGroups.NO_PARAMS, EventParamSets.PAYMENT_PARAMS),
	/**
	 * Send when a player views an item in the store.
	 */  ITEM_VIEWED("Flurry.ItemViewed", EventParamGroups.ITEM_ID_PARAMS, EventParamSets.ITEM_VIEW_PARAMS),
	/**
	 * Send when a player views a list of items.
	 */  ITEM_LIST_VIEWED("Flurry.ItemListViewed", EventParamGroups.NO_PARAMS, EventParamSets.ITEM_LIST_PARAMS),
	/**
	 * Send when an item/order is purchased.
	 */  PURCHASED("Flurry.Purchased", EventParamGroups.TOTAL_PARAMS, EventParamSets.PURCHASE_PARAMS),
	/**
	 * Send when a payment is refunded to the user.
	 */  PURCHASE_REFUNDED("Flurry.PurchaseRefunded", EventParamGroups.PRICE_PARAMS, EventParamSets.REFUND_PARAMS),
	/**
	 * Send when an item is removed from the shopping cart.
	 */  REMOVE_ITEM_FROM_CART("Flurry.RemoveItemFromCart", EventParamGroups.ITEM_ONLY_PARAMS, EventParamSets.REMOVE_CART_PARAMS),
	/**
	 * Send when a user enters the checkout workflow.
	 */  CHECKOUT_INITIATED("Flurry.CheckoutInitiated", EventParamGroups.ITEM_COUNT_TOTAL_PARAMS, EventParamSets.NO_PARAMS),
	// NON-PROFIT EVENTS
	/**
	 * Send when a user donates funds to a campaign.
	 */  FUNDS_DONATED("Flurry.FundsDonated", EventParamGroups.PRICE_ONLY_PARAMS, EventParamSets.DONATION_PARAMS),
	/**
	 * Send when a user schedules an event.
	 */  USER_SCHEDULED("Flurry.UserScheduled", EventParamGroups.NO_PARAMS, EventParamSets.NO_PARAMS),
	// OFFER EVENTS
	/**
	 * Send when an offer is presented to a user.
	 */  OFFER_PRESENTED("Flurry.OfferPresented", EventParamGroups.ITEM_PRICE_PARAMS, EventParamSets.OFFER_PARAMS),
	// SUBSCRIPTION EVENTS
	/**
	 * Send when a user begins a subscription.
	 */  SUBSCRIPTION_STARTED("Flurry.SubscriptionStarted", EventParamGroups.ANNUAL_PARAMS, EventParamSets.SUBSCRIPTION_START_PARAMS),
	/**
	 * Send when a user's subscription ends.
	 */  SUBSCRIPTION_ENDED("Flurry.SubscriptionEnded", EventParamGroups.TRIAL_PARAMS, EventParamSets.SUBSCRIPTION_END_PARAMS),
	// TEAM EVENTS
	/**
	 * Send when a player joins a group.
	 */  GROUP_JOINED("Flurry.GroupJoined", EventParamGroups.NO_PARAMS, EventParamSets.GROUP_PARAMS),
	/**
	 * Send when a player leaves a group.
	 */  GROUP_LEFT("Flurry.GroupLeft", EventParamGroups.NO_PARAMS, EventParamSets.GROUP_PARAMS),
	// TUTORIAL EVENTS
	/**
	 * Send when a user begins a tutorial.
	 */  TUTORIAL_STARTED("Flurry.TutorialStarted", EventParamGroups.NO_PARAMS, EventParamSets.TUTORIAL_PARAMS),
	/**
	 * Send when a user finishes a tutorial.
	 */  TUTORIAL_COMPLETED("Flurry.TutorialCompleted", EventParamGroups.NO_PARAMS, EventParamSets.TUTORIAL_PARAMS),
	/**
	 * Send when a user completes a tutorial step.
	 */  TUTORIAL_STEP_COMPLETED("Flurry.TutorialStepCompleted", EventParamGroups.STEP_PARAMS, EventParamSets.TUTORIAL_PARAMS),
	/**
	 * Send when a user skips a tutorial.
	 */  TUTORIAL_SKIPPED("Flurry.TutorialSkipped", EventParamGroups.STEP_PARAMS, EventParamSets.TUTORIAL_PARAMS),
	// ACCOUNT EVENTS
	/**
	 * Send when a user logs in.
	 */  LOGIN("Flurry.Login", EventParamGroups.NO_PARAMS, EventParamSets.LOGIN_PARAMS),
	/**
	 * Send when a user logs out.
	 */  LOGOUT("Flurry.Logout", EventParamGroups.NO_PARAMS, EventParamSets.LOGIN_PARAMS),
	/**
	 * Send when a user registers.
	 */  USER_REGISTERED("Flurry.UserRegistered", EventParamGroups.NO_PARAMS, EventParamSets.LOGIN_PARAMS),
	// CLIENT FEEDBACK EVENTS
	/**
	 * Send when a user views search results.
	 */  SEARCH_RESULT_VIEWED("Flurry.SearchResultViewed", EventParamGroups.NO_PARAMS, EventParamSets.SEARCH_PARAMS),
	/**
	 * Send when a user performs a keyword search.
	 */  KEYWORD_SEARCHED("Flurry.KeywordSearched", EventParamGroups.NO_PARAMS, EventParamSets.SEARCH_PARAMS),
	/**
	 * Send when a user performs a location based search.
	 */  LOCATION_SEARCHED("Flurry.LocationSearched", EventParamGroups.NO_PARAMS, EventParamSets.LOCATION_PARAMS),
	/**
	 * Send when a user invites another user.
	 */  INVITE("Flurry.Invite", EventParamGroups.NO_PARAMS, EventParamSets.LOGIN_PARAMS),
	// SOCIAL EVENTS
	/**
	 * Send when a user shares content.
	 */  SHARE("Flurry.Share", EventParamGroups.SOCIAL_PARAMS, EventParamSets.SHARE_PARAMS),
	/**
	 * Send when a user likes content.
	 */  LIKE("Flurry.Like", EventParamGroups.SOCIAL_PARAMS, EventParamSets.LIKE_PARAMS),
	/**
	 * Send when a user comments on content.
	 */  COMMENT("Flurry.Comment", EventParamGroups.SOCIAL_PARAMS, EventParamSets.COMMENT_PARAMS),
	// MEDIA EVENTS
	/**
	 * Send when a user creates a new media file.
	 */  MEDIA_CAPTURED("Flurry.MediaCaptured", EventParamGroups.NO_PARAMS, EventParamSets.MEDIA_PARAMS),
	/**
	 * Send when a user begins playing a media file.
	 */  MEDIA_STARTED("Flurry.MediaStarted", EventParamGroups.NO_PARAMS, EventParamSets.MEDIA_PARAMS),
	/**
	 * Send when a user stops a media file.
	 */  MEDIA_STOPPED("Flurry.MediaStopped", EventParamGroups.DURATION_PARAMS, EventParamSets.MEDIA_PARAMS),
	/**
	 * Send when a user pauses a media file.
	 */  MEDIA_PAUSED("Flurry.MediaPaused", EventParamGroups.DURATION_PARAMS, EventParamSets.MEDIA_PARAMS),
	// PRIVACY POLICY EVENTS
	/**
	 * Logged when an app presents its privacy prompt.
	 */  PRIVACY_PROMPT_DISPLAYED("Flurry.PrivacyPromptDisplayed", EventParamGroups.NO_PARAMS, EventParamSets.NO_PARAMS),
	/**
	 * Logged when the user opts in.
	 */  PRIVACY_OPT_IN("Flurry.PrivacyOptIn", EventParamGroups.NO_PARAMS, EventParamSets.NO_PARAMS),
	/**
	 * Logged when the user opts out.
	 */  PRIVACY_OPT_OUT("Flurry.PrivacyOptOut", EventParamGroups.NO_PARAMS, EventParamSets.NO_PARAMS);
	

    /**
     * Base for the typed parameter keys. Only the wire key is stored; the subclass records the
     * value type a caller is expected to pair with it, and nothing here checks that pairing.
     */
    public static class EventParam {
        public final String value;

        @NonNull
        @Override
        public String toString() {
            // Returns the raw key, such as "fl.level.number", so a parameter can be used wherever
            // its key string is wanted.
            return value;
        }

        /**
         * Private, so the only subclasses are the nested ones below; every parameter is one of
         * these four kinds.
         */
        private EventParam(@NonNull String value) {
            this.value = value;
        }
    }

    /**
     * Key whose value is text, such as an ID or name.
     */
    public static class StringParam extends EventParam {
        StringParam(@NonNull String value) {
            super(value);
        }
    }

    /**
     * Key whose value is a true/false flag.
     */
    public static class BooleanParam extends EventParam {
        BooleanParam(@NonNull String value) {
            super(value);
        }
    }

    /**
     * Key whose value is a decimal amount, such as a price or total.
     */
    public static class DoubleParam extends EventParam {
        DoubleParam(@NonNull String value) {
            super(value);
        }
    }

    /**
     * Key whose value is a whole number, such as a count, level or step.
     */
    public static class IntParam extends EventParam {
        IntParam(@NonNull String value) {
            super(value);
        }
    }

    /**
     * Parameters accepted by events.
     */
    public static class EventParams {
        /**
         * The type of the ad.
         */
        public static final StringParam adType = new StringParam("fl.ad.type");

        /**
         * The name of the level.
         */
        public static final StringParam levelName = new StringParam("fl.level.name");

        /**
         * The level number.
         */
        public static final IntParam levelNumber = new IntParam("fl.level.number");

        /**
         * The name of the content.
         */
        public static final StringParam contentName = new StringParam("fl.content.name");

        /**
         * The type of the content, such as article, image or video.
         */
        public static final StringParam contentType = new StringParam("fl.content.type");

        /**
         * An ID for the content element.
         */
        public static final StringParam contentId = new StringParam("fl.content.id");

        /**
         * The name of the credit.
         */
        public static final StringParam creditName = new StringParam("fl.credit.name");

        /**
         * The type of the credit.
         */
        public static final StringParam creditType = new StringParam("fl.credit.type");

        /**
         * An ID for the credit.
         */
        public static final StringParam creditId = new StringParam("fl.credit.id");

        /**
         * A boolean that indicates whether the currency is a soft (in-app) currency.
         */
        public static final BooleanParam isCurrencySoft = new BooleanParam("fl.is.currency.soft");

        /**
         * The type of the currency.
         */
        public static final StringParam currencyType = new StringParam("fl.currency.type");

        /**
         * How purchased items are paid for.
         */
        public static final StringParam paymentType = new StringParam("fl.payment.type");

        /**
         * The name of the item.
         */
        public static final StringParam itemName = new StringParam("fl.item.name");

        /**
         * The type of the item.
         */
        public static final StringParam itemType = new StringParam("fl.item.type");

        /**
         * An ID for the item.
         */
        public static final StringParam itemId = new StringParam("fl.item.id");

        /**
         * A number counting the individual items in an order.
         */
        public static final IntParam itemCount = new IntParam("fl.item.count");

        /**
         * The category of the item.
         */
        public static final StringParam itemCategory = new StringParam("fl.item.category");

        /**
         * The context in which an item list is being viewed, such as search results or
         * recommendations.
         */
        public static final StringParam itemListType = new StringParam("fl.item.list.type");

        /**
         * The price of the item as a decimal.
         */
        public static final DoubleParam price = new DoubleParam("fl.price");

        /**
         * The total amount as a decimal.
         */
        public static final DoubleParam totalAmount = new DoubleParam("fl.total.amount");

        /**
         * The ID for the achievement.
         */
        public static final StringParam achievementId = new StringParam("fl.achievement.id");

        /**
         * The player's score.
         */
        public static final IntParam score = new IntParam("fl.score");

        /**
         * A user rating for content.
         */
        public static final StringParam rating = new StringParam("fl.rating");

        /**
         * The ID of the transaction, or order number.
         */
        public static final StringParam transactionId = new StringParam("fl.transaction.id");

        /**
         * A boolean that indicates whether the event is successful or not.
         */
        public static final BooleanParam successParam = new BooleanParam("fl.success");

        /**
         * A boolean that indicates whether the subscription is annual.
         */
        public static final BooleanParam isAnnualSubscription = new BooleanParam("fl.is.annual.subscription");

        /**
         * The country of the subscription.
         */
        public static final StringParam subscriptionCountry = new StringParam("fl.subscription.country");

        /**
         * The number of trial days of the subscription.
         */
        public static final IntParam trialDays = new IntParam("fl.trial.days");

        /**
         * The predicted lifetime value (LTV) of the subscriber.
         */
        public static final StringParam predictedLtv = new StringParam("fl.predicted.ltv");

        /**
         * The name of the group.
         */
        public static final StringParam groupName = new StringParam("fl.group.name");

        /**
         * The name of the tutorial.
         */
        public static final StringParam tutorialName = new StringParam("fl.tutorial.name");

        /**
         * The number of the step within the tutorial.
         */
        public static final IntParam stepNumber = new IntParam("fl.step.number");

        /**
         * The ID of the user.
         */
        public static final StringParam userId = new StringParam("fl.user.id");

        /**
         * The method used, such as the way a user signed up or shared.
         */
        public static final StringParam method = new StringParam("fl.method");

        /**
         * The search query.
         */
        public static final StringParam query = new StringParam("fl.query");

        /**
         * The type of search performed by users.
         */
        public static final StringParam searchType = new StringParam("fl.search.type");

        /**
         * The name of the social content.
         */
        public static final StringParam socialContentName = new StringParam("fl.social.content.name");

        /**
         * An ID for the social content.
         */
        public static final StringParam socialContentId = new StringParam("fl.social.content.id");

        /**
         * The type of like that is sent by a user.
         */
        public static final StringParam likeType = new StringParam("fl.like.type");

        /**
         * The media asset's friendly name.
         */
        public static final StringParam mediaName = new StringParam("fl.media.name");

        /**
         * The kind of media: photo, audio file, video, etc.
         */
        public static final StringParam mediaType = new StringParam("fl.media.type");

        /**
         * The asset ID of the media.
         */
        public static final StringParam mediaId = new StringParam("fl.media.id");

        /**
         * Time that media is played.
         */
        public static final IntParam duration = new IntParam("fl.duration");
    }

    /**
     * Event parameter groups are collections of valid allowed parameters for AnalyticsEvent entries.
     */
    static final class EventParamGroups {
        /**
         * Empty list parameters.
         */
        private static final EventParam[] NO_PARAMS = {};
        // total amount
        private static final EventParam[] MONETARY_PARAMS = {
                EventParams.totalAmount,
        };

        // level number
        private static final EventParam[] LEVEL_NUMBER_PARAMS = {
                EventParams.levelNumber,
        };

        // score
        private static final EventParam[] SCORE_ONLY_PARAMS = {
                EventParams.score,
        };

        // content id
        private static final EventParam[] CONTENT_ID_PARAMS = {
                EventParams.contentId,
        };

        // content id, rating
        private static final EventParam[] CONTENT_RATING_PARAMS = {
                EventParams.contentId,
                EventParams.rating
        };

        // item count, price
        private static final EventParam[] CREDIT_PARAMS = {
                EventParams.itemCount,
                EventParams.price
        };

        // item count, total amount
        private static final EventParam[] ITEM_COUNT_PARAMS = {
                EventParams.itemCount,
                EventParams.totalAmount
        };

        // Item ID
        private static final EventParam[] ITEM_ID_PARAMS = {
                EventParams.itemId
        };

        //TotalAmount
        private static final EventParam[] TOTAL_PARAMS = {
                EventParams.totalAmount,
        };

        //Price
        private static final EventParam[] PRICE_PARAMS = {
                EventParams.price,
        };

        // item id
        private static final EventParam[] ITEM_ONLY_PARAMS = {
                EventParams.itemId
        };

        // itemCount, totalAmount
        private static final EventParam[] ITEM_COUNT_TOTAL_PARAMS = {
                EventParams.itemCount,
                EventParams.totalAmount
        };

        // price
        private static final EventParam[] PRICE_ONLY_PARAMS = {
                EventParams.price
        };

        // item ID, price
        private static final EventParam[] ITEM_PRICE_PARAMS = {
                EventParams.itemId,
                EventParams.price
        };

        // price, annual subscription
        private static final EventParam[] ANNUAL_PARAMS = {
                EventParams.price,
                EventParams.isAnnualSubscription,
        };

        // annual subscription
        private static final EventParam[] TRIAL_PARAMS = {
                EventParams.isAnnualSubscription,
        };

        // step number
        private static final EventParam[] STEP_PARAMS = {
                EventParams.stepNumber,
        };
        // social content id
        private static final EventParam[] SOCIAL_PARAMS = {
                EventParams.socialContentId,
        };

        // duration
        private static final EventParam[] DURATION_PARAMS = {
                EventParams.duration,
        };
    }

    /**
     * Optional parameter lists for AnalyticsEvent entries.
     */
    static final class EventParamSets {
        /**
         * Separate from EventParamGroups.NO_PARAMS; both are empty, so an event with either has
         * nothing required or nothing optional.
         */
        private static final EventParam[] NO_PARAMS = {
        };
        /**
         * Optional for every ad event: the ad type.
         */
        private static final EventParam[] AD_PARAMS = {
                EventParams.adType,
        };

        /**
         * Shared by spent, purchased and earned credits; each of these also requires totalAmount
         * through MONETARY_PARAMS.
         */
        private static final EventParam[] CREDITS_PARAMS = {
                EventParams.levelNumber,
                EventParams.isCurrencySoft,
                EventParams.creditType,
                EventParams.creditId,
                EventParams.creditName,
                EventParams.currencyType
        };

        /**
         * Optional for an unlocked achievement, which requires nothing.
         */
        private static final EventParam[] ACHIEVEMENT_PARAMS = {
                EventParams.achievementId,
        };

        /**
         * The level events require levelNumber; the name may be added.
         */
        private static final EventParam[] LEVEL_PARAMS = {
                EventParams.levelName,
        };

        /**
         * Posting a score requires score; the level number is optional here, unlike the level
         * events where it is required.
         */
        private static final EventParam[] SCORE_PARAMS = {
                EventParams.levelNumber,
        };

        /**
         * Shared by rated, viewed and saved content; contentId is required in all three, and
         * rating in rated content only.
         */
        private static final EventParam[] CONTENT_PARAMS = {
                EventParams.contentType,
                EventParams.contentName
        };

        /**
         * Used by both cart and wish-list adds; itemCount and price are required there.
         */
        private static final EventParam[] CART_PARAMS = {
                EventParams.itemId,
                EventParams.itemName,
                EventParams.itemType
        };

        /**
         * Checkout completion requires itemCount and totalAmount; these two are extra.
         */
        private static final EventParam[] CHECKOUT_PARAMS = {
                EventParams.currencyType,
                EventParams.transactionId
        };

        /**
         * Adding payment info requires nothing; success flag and payment type may be sent.
         */
        private static final EventParam[] PAYMENT_PARAMS = {
                EventParams.successParam,
                EventParams.paymentType
        };

        /**
         * Viewing an item requires itemId; the price is optional here.
         */
        private static final EventParam[] ITEM_VIEW_PARAMS = {
                EventParams.itemName,
                EventParams.itemType,
                EventParams.price
        };

        /**
         * The only parameter for a list view, which has nothing required.
         */
        private static final EventParam[] ITEM_LIST_PARAMS = {
                EventParams.itemListType
        };

        /**
         * Purchased requires totalAmount only, so item count and ID are optional here.
         */
        private static final EventParam[] PURCHASE_PARAMS = {
                EventParams.itemCount,
                EventParams.itemId,
                EventParams.successParam,
                EventParams.itemName,
                EventParams.itemType,
                EventParams.currencyType,
                EventParams.transactionId
        };

        /**
         * A refund requires the price; the currency type may be added.
         */
        private static final EventParam[] REFUND_PARAMS = {
                EventParams.currencyType
        };

        /**
         * Removing from the cart requires itemId only; price is optional here, unlike cart adds
         * where it is required.
         */
        private static final EventParam[] REMOVE_CART_PARAMS = {
                EventParams.price,
                EventParams.itemName,
                EventParams.itemType
        };

        /**
         * A donation requires the price; the currency type may be added.
         */
        private static final EventParam[] DONATION_PARAMS = {
                EventParams.currencyType
        };

        /**
         * An offer requires itemId and price; name and category may be added.
         */
        private static final EventParam[] OFFER_PARAMS = {
                EventParams.itemName,
                EventParams.itemCategory,
        };

        /**
         * Start requires price and the annual flag; trial days and predicted LTV are only sent on
         * start.
         */
        private static final EventParam[] SUBSCRIPTION_START_PARAMS = {
                EventParams.trialDays,
                EventParams.predictedLtv,
                EventParams.currencyType,
                EventParams.subscriptionCountry
        };

        /**
         * End requires only the annual flag, so price is not expected when a subscription ends.
         */
        private static final EventParam[] SUBSCRIPTION_END_PARAMS = {
                EventParams.currencyType,
                EventParams.subscriptionCountry
        };

        /**
         * Shared by group joined and group left, neither of which requires anything.
         */
        private static final EventParam[] GROUP_PARAMS = {
                // the name of the group being joined or left.
                EventParams.groupName,
        };

        /**
         * Shared by all four tutorial events; step and skip events also require stepNumber.
         */
        private static final EventParam[] TUTORIAL_PARAMS = {
                EventParams.tutorialName
        };

        /**
         * Shared by login, logout, registration and invite, none of which requires anything.
         */
        private static final EventParam[] LOGIN_PARAMS = {
                EventParams.userId,
                EventParams.method
        };

        /**
         * Shared by viewed search results and keyword search.
         */
        private static final EventParam[] SEARCH_PARAMS = {
                // search query sent by user to get matching results
                EventParams.query,
                EventParams.searchType
        };

        /**
         * Location search takes the query but not the search type.
         */
        private static final EventParam[] LOCATION_PARAMS = {
                // search query sent by user to get matching results
                EventParams.query,
        };

        /**
         * Share, like and comment all require socialContentId; the name is optional in each.
         */
        private static final EventParam[] SHARE_PARAMS = {
                EventParams.socialContentName,
                EventParams.method
        };

        /**
         * A like may also carry the type of like.
         */
        private static final EventParam[] LIKE_PARAMS = {
                EventParams.socialContentName,

                // the type of like sent by user.
                EventParams.likeType
        };

        /**
         * A comment carries only the content name as an optional parameter.
         */
        private static final EventParam[] COMMENT_PARAMS = {
                EventParams.socialContentName,
        };

        /**
         * Shared by all four media events; stop and pause also require duration.
         */
        private static final EventParam[] MEDIA_PARAMS = {
                EventParams.mediaId,
                EventParams.mediaName,
                EventParams.mediaType
        };
    }

    /**
     * Keys are typed as Object, so either an EventParam or a raw string key can be stored.
     */
    public static class ParamMap {
        private final Map<Object, String> map = new HashMap<>();

        public Map<Object, String> getMap() {
            // Returns the live map, not a copy, so callers fill it directly.
            return map;
        }
    }

    /**
     * Event name sent to the service, always in the "Flurry.[EventName]" form.
     */
    public final String eventName;
    /**
     * Parameters the event must carry; these arrays are shared with other constants and are
     * mutable, so they must not be written to.
     */
    public final EventParam[] requiredParams;
    /**
     * Parameters the event may carry besides the required ones.
     */
    public final EventParam[] optionalParams;

    /**
     * Both arrays come from the static holder classes, which must be initialized before these
     * constants.
     */
    AnalyticsEvent(String eventName, EventParam[] requiredParams, EventParam[] optionalParams) {
        this.eventName = eventName;
        this.requiredParams = requiredParams;
        this.optionalParams = optionalParams;
    }

}
