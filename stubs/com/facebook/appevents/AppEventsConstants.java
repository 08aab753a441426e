/*
 * Stand-in for the Facebook SDK's AppEventsConstants: names of the standard events and parameters
 * the project logs. The values are this stand-in's own plain strings.
 */
package com.facebook.appevents;

/**
 * Unlike the Facebook SDK, where every one of these constants begins with fb_ (for example
 * fb_currency), these values have no prefix.
 */
public final class AppEventsConstants {

    public static final String EVENT_NAME_ACHIEVED_LEVEL = "achieved_level";
    public static final String EVENT_NAME_ADDED_TO_CART = "added_to_cart";
    public static final String EVENT_NAME_COMPLETED_REGISTRATION = "completed_registration";
    public static final String EVENT_NAME_INITIATED_CHECKOUT = "initiated_checkout";
    public static final String EVENT_NAME_RATED = "rated";
    public static final String EVENT_NAME_UNLOCKED_ACHIEVEMENT = "unlocked_achievement";
    public static final String EVENT_NAME_VIEWED_CONTENT = "viewed_content";

    public static final String EVENT_PARAM_CONTENT_ID = "content_id";
    public static final String EVENT_PARAM_CONTENT_TYPE = "content_type";
    public static final String EVENT_PARAM_CURRENCY = "currency";
    public static final String EVENT_PARAM_DESCRIPTION = "description";
    public static final String EVENT_PARAM_LEVEL = "level";
    public static final String EVENT_PARAM_MAX_RATING_VALUE = "max_rating_value";
    public static final String EVENT_PARAM_NUM_ITEMS = "num_items";
    public static final String EVENT_PARAM_PAYMENT_INFO_AVAILABLE = "payment_info_available";
    public static final String EVENT_PARAM_REGISTRATION_METHOD = "registration_method";

    private AppEventsConstants() {
    }
}
