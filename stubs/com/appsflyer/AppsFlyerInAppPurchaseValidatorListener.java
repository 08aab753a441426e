/*
 * Stand-in for the AppsFlyer SDK's AppsFlyerInAppPurchaseValidatorListener: receives the result of
 * AppsFlyerLib.validateAndLogInAppPurchase.
 */
package com.appsflyer;

public interface AppsFlyerInAppPurchaseValidatorListener {

    void onValidateInApp();

    void onValidateInAppFailure(String error);
}
