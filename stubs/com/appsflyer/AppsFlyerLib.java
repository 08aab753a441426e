/*
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib: attribution and event logging. Nothing is sent
 * anywhere; calls are recorded in the public static fields below for tests to read:
 *   devKey, conversionListener - from the last init call;
 *   androidId - from the last setAndroidIdData call;
 *   sessions - one entry (the customer user id, null if none was set) per logged session. A
 *     session is logged by start, but while waitForCustomerUserId(true) is in force it is held
 *     until setCustomerIdAndLogSession supplies a non-null id (before or after start);
 *   events - every logEvent call, in order;
 *   validations - every validateAndLogInAppPurchase call, in order.
 * Purchase validation always refuses: the registered validator listener's onValidateInAppFailure
 * is called before validateAndLogInAppPurchase returns; onValidateInApp is never called.
 */
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    /** One logEvent call. */
    public static class LoggedEvent {
        public final String name;
        public final Map<String, Object> values;

        LoggedEvent(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    /** One validateAndLogInAppPurchase call. */
    public static class ValidationRequest {
        public final String publicKey;
        public final String signature;
        public final String purchaseData;
        public final String price;
        public final String currency;

        ValidationRequest(String publicKey, String signature, String purchaseData, String price,
                          String currency) {
            this.publicKey = publicKey;
            this.signature = signature;
            this.purchaseData = purchaseData;
            this.price = price;
            this.currency = currency;
        }
    }

    public static final String VALIDATION_REFUSED = "purchase validation is not available";

    public static String devKey;
    public static AppsFlyerConversionListener conversionListener;
    public static String androidId;
    public static final List<String> sessions = new ArrayList<String>();
    public static final List<LoggedEvent> events = new ArrayList<LoggedEvent>();
    public static final List<ValidationRequest> validations = new ArrayList<ValidationRequest>();

    private static AppsFlyerLib instance;

    private boolean waitForCustomerUserId;
    private boolean started;
    private boolean sessionHeld;
    private String customerUserId;
    private AppsFlyerInAppPurchaseValidatorListener validatorListener;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public void waitForCustomerUserId(boolean wait) {
        waitForCustomerUserId = wait;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        return this;
    }

    public void setDebugLog(boolean enabled) {
        // Only changes the SDK's own logging; nothing to record.
    }

    public void start(Context context) {
        started = true;
        if (waitForCustomerUserId && customerUserId == null) {
            sessionHeld = true;
        } else {
            sessions.add(customerUserId);
        }
    }

    public void setAndroidIdData(String id) {
        androidId = id;
    }

    public void setCustomerIdAndLogSession(String id, Context context) {
        customerUserId = id;
        if (started && sessionHeld && id != null) {
            sessionHeld = false;
            sessions.add(id);
        }
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Map<String, Object> values = new HashMap<String, Object>();
        if (eventValues != null) {
            values.putAll(eventValues);
        }
        events.add(new LoggedEvent(eventName, values));
    }

    public void registerValidatorListener(Context context,
                                          AppsFlyerInAppPurchaseValidatorListener listener) {
        validatorListener = listener;
    }

    public void validateAndLogInAppPurchase(Context context, String publicKey, String signature,
                                            String purchaseData, String price, String currency,
                                            HashMap<String, String> additionalParameters) {
        validations.add(new ValidationRequest(publicKey, signature, purchaseData, price, currency));
        if (validatorListener != null) {
            validatorListener.onValidateInAppFailure(VALIDATION_REFUSED);
        }
    }
}
