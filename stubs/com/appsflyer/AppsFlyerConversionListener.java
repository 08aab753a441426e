/*
 * Stand-in for the AppsFlyer SDK's AppsFlyerConversionListener: receives install attribution
 * results. The stand-in never calls it by itself; tests can drive it through
 * AppsFlyerLib.conversionListener.
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
