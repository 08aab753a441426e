/*
 * Connects native game code to the AppsFlyer, Firebase Analytics, Crashlytics and deltaDNA SDKs. A
 * lazily created singleton registers itself with AndroidNDKHelper under a receiver name, and its
 * underscore-wrapped instance methods each unpack a JSONObject of parameters and forward the
 * values to one or more SDKs, while static wrappers reach the same paths through getInstance().
 * SDK keys and endpoints are read from ModuleConfigurationStorage. Every deltaDNA path is gated by
 * a static flag that only a successful initializeDeltaDNA sets, so that call must come first. Some
 * results, such as validated purchases, engage parameters and memory warnings, are sent back to
 * the native side as messages.
 */
package com.obvara.analytics;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Event;
import com.deltadna.android.sdk.EventAction;
import com.deltadna.android.sdk.EventActionEvaluateCompleteHandler;
import com.deltadna.android.sdk.EventActionHandler;
import com.deltadna.android.sdk.Params;
import com.deltadna.android.sdk.Product;
import com.deltadna.android.sdk.Transaction;
import com.easyndk.classes.AndroidNDKHelper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obvara.common.CommonModuleUtils;
import com.obvara.common.EngageManagerAndroid;
import com.obvara.common.LogWrapper;
import com.obvara.common.ModuleCommon;
import com.obvara.common.PushNotificationManagerAndroid;
import com.obvara.configurationstorage.ModuleConfigurationStorage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleAnalytics
{
    /**
     * Null until initialize() or getInstance() runs; being public, direct readers can see that
     * null.
     */
    public static ModuleAnalytics m_instance;
	private static final String TAG = "ModuleAnalytics";
	/**
	 * Stays false unless initializeDeltaDNA finds all three settings, and every deltaDNA path
	 * returns early while it is false.
	 */
	private static boolean isDDNAEnabled = false;
	
	public static ModuleAnalytics getInstance()
    {
        if(m_instance == null)
        {
            initialize();
        }
        
        return m_instance;
    }
	
	/**
	 * Only the first call creates the instance, but registration with AndroidNDKHelper runs on
	 * every call, not just the first.
	 */
	public static void initialize()
	{
		if(m_instance == null)
		{
			m_instance = new ModuleAnalytics();
		}
		AndroidNDKHelper.AddNDKReceiver(m_instance, "ndk-receiver-analytics-module");
	}
	
	/**
	 * Keys looked up in ModuleConfigurationStorage.
	 */
	public static final String DELTADNA_COLLECT_URL = "DELTADNA_COLLECT_URL";
    public static final String DELTADNA_ENGAGE_URL = "DELTADNA_ENGAGE_URL";
    public static final String DELTADNA_ENVIRONMENT_KEY = "DELTADNA_ENVIRONMENT_KEY";
    public static final String APPFLYER_KEY = "APPFLYER_KEY";
    public static final String GCM_SENDER_ID = "GCM_SENDER_ID";
    public static final String FLURRY_ID = "FLURRY_ID";
    public static final String Base64EncodedPublicKey = "Base64EncodedPublicKey";
	
	/**
	 * Only AppsFlyer is started here; deltaDNA needs its own call to initializeDeltaDNA.
	 */
	public static void initializeAnalytics()
	{
		initializeAppsFlyer();
	}
	
	public static void initializeDeltaDNA() {
		String environmentKey = ModuleConfigurationStorage.getValueForKey(DELTADNA_ENVIRONMENT_KEY);
		String collectUrl = ModuleConfigurationStorage.getValueForKey(DELTADNA_COLLECT_URL);
		String engageUrl = ModuleConfigurationStorage.getValueForKey(DELTADNA_ENGAGE_URL);
		// A value counts as unset when it is empty or "-", and all three must be set: with a real
		// key and engage URL but a collect URL of "-", the SDK is not started, the flag stays
		// false and the log reports false.
		if( ! environmentKey.isEmpty() && ! collectUrl.isEmpty() && ! engageUrl.isEmpty() &&
			!environmentKey.equals("-") && ! collectUrl.equals("-") && ! engageUrl.equals("-")) {
			// The deltaDNA user id and client version come from the same helpers used elsewhere,
			// so AppsFlyer receives the same user id.
			DDNA.initialise(new DDNA.Configuration(ModuleCommon._context.getApplication(), environmentKey, collectUrl, engageUrl)
					.userId(CommonModuleUtils.getUniqueIdentifier())
					.clientVersion(CommonModuleUtils.getDeviceVersion()));
			DDNA.instance().startSdk();
			// The flag is set only after startSdk returns, and the engage and push managers are
			// told only on this path.
			isDDNAEnabled = true;
			EngageManagerAndroid.setDDNAEnabled();
			PushNotificationManagerAndroid.setupDDNANotifications();
		}
		LogWrapper.d("DDNA", "is DDNA enabled = " + isDDNAEnabled);
	}

	
	public static void initializeAppsFlyer()
	{
		String appsFlyerKey = ModuleConfigurationStorage.getValueForKey(APPFLYER_KEY);
		
		// The callbacks only log each attribute name and value, and conversion data is not passed
		// on to the game.
		AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() 
		{
		    @Override
		    public void onConversionDataSuccess(Map<String, Object> conversionData) 
		    {
		        for (String attrName : conversionData.keySet()) 
		        {
		        	LogWrapper.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
		        }
		    }

		    @Override
		    public void onConversionDataFail(String errorMessage) 
		    {
		    	LogWrapper.d(TAG, "error getting conversion data: " + errorMessage);
		    }

		    @Override
		    public void onAppOpenAttribution(Map<String, String> conversionData) 
		    {
		        for (String attrName : conversionData.keySet()) 
		        {
		        	LogWrapper.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
		        }
		    }

		    @Override
		    public void onAttributionFailure(String errorMessage) 
		    {
		    	LogWrapper.d(TAG, "error onAttributionFailure : " + errorMessage);
		    }
		};
		
		// Tells AppsFlyer to wait for a customer user id; setCustomerIdAndLogSession at the end of
		// this method supplies it, so the id must be set after init and start.
		AppsFlyerLib.getInstance().waitForCustomerUserId(true);
		AppsFlyerLib.getInstance().init(appsFlyerKey, conversionListener, ModuleCommon._context.getApplication());
		AppsFlyerLib.getInstance().setDebugLog(false);
		AppsFlyerLib.getInstance().start(ModuleCommon._context.getApplication());
		// The device's Android ID is handed to AppsFlyer as extra device data.
		String androidId = Settings.System.getString(ModuleCommon._context.getContentResolver(), Settings.Secure.ANDROID_ID);
		AppsFlyerLib.getInstance().setAndroidIdData(androidId);
		AppsFlyerLib.getInstance().setCustomerIdAndLogSession(CommonModuleUtils.getUniqueIdentifier(), ModuleCommon._context.getApplication());
	}

	/**
	 * Logs at error level on every call, then stops the deltaDNA SDK only if it was started.
	 */
	public static void stop()
	{
		LogWrapper.e("DDNA", "stop");
		if (!isDDNAEnabled) {
			return;
		}
		DDNA.instance().stopSdk();
	}
	
	public static void pause()
	{
	}

	public static void start()
	{
	}
	
	/**
	 * Expects params such as
	 * {"receipt_info":"{\"signature\":...,\"dataReceipt\":...}","amount":"0.99","currency":"USD"},
	 * where receipt_info is itself a JSON string parsed a second time. The listener is registered
	 * before validation starts so the result has a receiver; on success the original params go to
	 * the GL thread as onIAPValidated, and on failure only a log line is written. Any parse or SDK
	 * exception is caught and logged, so the declared exception is not thrown from here.
	 */
	public void ___postAppsFlyerPurchaseEvent___(final JSONObject params) throws PackageManager.NameNotFoundException
	{
		try
		{

			String base64EncodedPublicKey = ModuleConfigurationStorage.getValueForKey(Base64EncodedPublicKey);
		    JSONObject receiptInfoJson = new JSONObject(params.getString ("receipt_info"));

		    AppsFlyerLib.getInstance().registerValidatorListener(ModuleCommon._context, new AppsFlyerInAppPurchaseValidatorListener() {
			    @Override
			    public void onValidateInApp() {
			        Log.d(TAG, "Purchase validated successfully");
			        CommonModuleUtils.SendMessageWithParametersInGLThread( "onIAPValidated", params );
			    }

			    @Override
			    public void onValidateInAppFailure(String error) {
			        Log.d(TAG, "onValidateInAppFailure called: " + error);
			    }
			});
		    
		    AppsFlyerLib.getInstance().validateAndLogInAppPurchase(
		    ModuleCommon._context,
		    base64EncodedPublicKey,
		    receiptInfoJson.getString ("signature"),
		    receiptInfoJson.getString("dataReceipt"),
		    params.getString("amount"),
		    params.getString("currency"),
		    null);
			
		}
		catch(Exception e)
		{
	        Log.e("AppsFlyer: ", "purchase exception = ", e);
		}
    }
	
	/**
	 * Sends one event with identical key/value pairs to AppsFlyer and Firebase Analytics. A
	 * missing eventName or eventParams throws JSONException, which is caught and the event is
	 * dropped without a log line.
	 */
	public void ___postCustomEvent___(JSONObject params) throws PackageManager.NameNotFoundException
	{
		try
		{
			String eventName = params.getString ("eventName");
			JSONObject eventParams = params.getJSONObject("eventParams");

			Map<String, Object> eventParamsMap = new HashMap<>();

			Bundle firebaseBundle = new Bundle();

            Iterator<String> eventParamsKeys = eventParams.keys();
            while (eventParamsKeys.hasNext()) {
                String currKey = eventParamsKeys.next();
                // Every value is read with getString, so {"level":3} is sent as the string "3" to
                // both SDKs.
                String currVal = eventParams.getString(currKey);
                eventParamsMap.put(currKey, currVal);

                firebaseBundle.putString(currKey, currVal);

                LogWrapper.i(TAG, String.format("key=%s, value=%s", currKey, currVal));
            }

            /** AppsFlyer */
            AppsFlyerLib.getInstance().logEvent(ModuleCommon._context, eventName, eventParamsMap);


			/** Firebase Event */
			FirebaseAnalytics.getInstance(ModuleCommon._context).logEvent(eventName, firebaseBundle);
		}
		catch(Exception e)
		{

		}
	}
	
	/**
	 * Delegates to the static setCrashlyticsCustomKey, which ignores null keys or values; a
	 * missing "key" or "value" is swallowed.
	 */
	public void ____setCrashlyticsCustomKey___(JSONObject params) throws JSONException
	{
		try
		{
			String theKey = params.getString("key");
			String theVal = params.getString("value");
			getInstance().setCrashlyticsCustomKey(theKey, theVal);
		}
		catch(Exception e)
		{
			
			
		}
	}
	
	/**
	 * A missing "message" is caught and its text logged instead of being passed to Crashlytics.
	 */
	public void ____postCrashlyticsCustomLog___(JSONObject params) throws JSONException
	{
		try
		{
			String theMessage = params.getString("message");
			____postCrashlyticsCustomLog___(theMessage);
		}
		catch(Exception e)
		{
			LogWrapper.e(TAG, e.getLocalizedMessage());
		}
	}
	
	public void ____postCrashlyticsCustomLog___(String logMessage)
	{
		if ( logMessage != null )
		{
			FirebaseCrashlytics.getInstance().log(logMessage);
		}
	}
	
	/**
	 * Builds one deltaDNA event from params, records it and, when asked, runs engage and sends any
	 * returned game parameters to the native side. Every exception, including JSON errors and an
	 * interrupted wait, is caught and logged here.
	 */
	public void ____postDeltaDNAEvent___(JSONObject params) throws JSONException
	{
		if (!isDDNAEnabled) {
			return;
		}
		try {
			String eventName = params.getString("eventName");
			Event myEvent = new Event(eventName);
			boolean shouldEngageEvent = false;
			LogWrapper.d("DDNA", "Posting deltaDNA event " + eventName + " started on thread: " + Thread.currentThread());
			if (params.has("eventParams")) {
				JSONObject eventParams = params.getJSONObject("eventParams");
				Iterator<String> eventParamsKeys = eventParams.keys();
				while (eventParamsKeys.hasNext()) {
					String currKey = eventParamsKeys.next();
					// shouldEngageEvent is a control flag read here and never sent as an event
					// parameter; other values keep their JSON types through get().
					if (currKey.equals("shouldEngageEvent")) {
						shouldEngageEvent = eventParams.getBoolean(currKey);
					} else {
						myEvent.putParam(currKey, eventParams.get(currKey));
					}
				}
			}

			// Each entry adds one virtual currency to a single Product, so
			// [{"virtualCurrencyName":"gold","virtualCurrencyType":"PREMIUM","virtualCurrencyAmount":50}]
			// becomes a reward of 50 gold, named after the event unless rewardName is given.
			if (params.has("rewardProducts")) {
				Product myProducts = new Product();
				JSONArray rewardProducts = params.getJSONArray("rewardProducts");
				for (int i = 0; i < rewardProducts.length(); i++) {
					JSONObject currentProduct = rewardProducts.getJSONObject(i);
					String currencyName = currentProduct.getString("virtualCurrencyName");
					String currencyType = currentProduct.getString("virtualCurrencyType");
					long amount = currentProduct.getLong("virtualCurrencyAmount");
					myProducts.addVirtualCurrency(currencyName, currencyType, amount);
				}

				String rewardName = eventName;
				if (params.has("rewardName")) {
					rewardName = params.getString("rewardName");
				}
				Params rewardParams = new Params();
				rewardParams.put("rewardName", rewardName);
				rewardParams.put("rewardProducts", myProducts);
				myEvent.putParam("reward", rewardParams);
			}


			// The event is recorded whether or not engage is requested; the returned action is run
			// only in the engage case.
			EventAction eventAction = DDNA.instance().recordEvent(myEvent);
			if (shouldEngageEvent) {
				// A single-element array and an AtomicBoolean let the anonymous callbacks, which may
				// run on another thread, write results that this method reads after run.
				final JSONObject[] finalEngageParameters = {null};
				final AtomicBoolean finalIsActionComplete = new AtomicBoolean(false);
				eventAction.add(new EventActionHandler.GameParametersHandler(new EventActionHandler.Callback<JSONObject>() {
					@Override
					public void handle(JSONObject result) {
						finalEngageParameters[0] = result;
						finalIsActionComplete.set(true);
					}
				}));
				eventAction.addEvaluateCompleteHandler(new EventActionEvaluateCompleteHandler() {
					@Override
					public void onComplete(Event event) {
						finalIsActionComplete.set(true);
					}
				});
				// After run(), this thread polls every millisecond until either handler sets the
				// flag or more than 1000 ms have passed, so the caller is blocked for up to about
				// a second.
				eventAction.run();
				// wait up to one second for the engage response
				long startTime = System.currentTimeMillis();
				while (!finalIsActionComplete.get()) {
					if (finalIsActionComplete.get()) {
						break;
					}
					if (System.currentTimeMillis() - startTime > 1000L) {
						break;
					}
					Thread.sleep(1L);
				}

				// Null when the wait timed out or evaluation finished without game parameters, in
				// which case nothing is sent back.
				JSONObject engageParameters = finalEngageParameters[0];
				if(engageParameters != null) {
					// send message back to GL
					JSONObject message = new JSONObject();
					message.put("eventTrigger", eventName);
					message.put("params", engageParameters);
					AndroidNDKHelper.SendMessageWithParameters("handleEventTriggeredResponse", message);
				}
			}
			LogWrapper.d("DDNA", "Posting deltaDNA event " + eventName + " finished on thread: " + Thread.currentThread());
		}catch(Exception e)
		{
			LogWrapper.e("DDNA", "Posting deltaDNA event failed: " + e);
			// Sleep clears the thread's interrupt status when it throws, so it is set again for
			// code further up the stack.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Records a deltaDNA purchase transaction only when transactionName is present; otherwise
	 * nothing is recorded and nothing is logged.
	 */
	public void ____postDeltaDNATransactionEvent___(JSONObject params) throws JSONException
	{
		if (!isDDNAEnabled) {
			return;
		}
		try {
			if (params.has("transactionName")) {
				String transactionName = params.getString("transactionName");
				LogWrapper.d("DDNA", "Posting deltaDNA transaction event " + transactionName + " started");
				JSONObject productsSpent = params.getJSONObject("productsSpent");
				JSONObject transactionParams = params.getJSONObject("transactionParams");

				// The transaction carries a fixed placeholder item, one NO_ITEM of type NO_TYPE,
				// since only the real currency spent is recorded.
				Product items = new Product();
				String itemName = "NO_ITEM";
				String itemType = "NO_TYPE";
				int itemAmount = 1;
				items.addItem(itemName, itemType, itemAmount);

				Product realCurrency = new Product();
				String currencyCode = productsSpent.getString("currencyCode");
				// priceString must parse as a float, "0.99" for example; convertCurrency turns
				// that price and currency code into the integer amount that setRealCurrency takes.
				float price = Float.parseFloat(productsSpent.getString("priceString"));
				int converted = Product.convertCurrency(DDNA.instance(), currencyCode, price);
				realCurrency.setRealCurrency(currencyCode, converted);

				Transaction myTx = new Transaction(transactionName, "PURCHASE", items, realCurrency);
				JSONObject receiptInfo = productsSpent.getJSONObject("receiptInfo");
				myTx.setReceipt(receiptInfo.getString("dataReceipt"));
				myTx.setProductId(productsSpent.getString("purchasedID"));
				// The receipt, product id, server name and signature come first, then every key in
				// transactionParams is copied on as an extra parameter.
				myTx.setServer("GOOGLE");
				myTx.putParam("transactionReceiptSignature", receiptInfo.getString ("signature"));
				Iterator<String> transactionParamsKeys = transactionParams.keys();
				while (transactionParamsKeys.hasNext()) {
					String currKey = transactionParamsKeys.next();
					myTx.putParam(currKey, transactionParams.get(currKey));
				}
				DDNA.instance().recordEvent(myTx);
				LogWrapper.d("DDNA", "Posting deltaDNA transaction event " + transactionName + " finished");
			}
		}catch(Exception e)
		{
			LogWrapper.d("DDNA", e.getMessage());
		}
	}

	/**
	 * Both values must be non-null; otherwise the call does nothing.
	 */
	public static void setCrashlyticsCustomKey(String eventKey, String eventVal )
	{
		if( eventKey != null && eventVal != null )
		{
			FirebaseCrashlytics.getInstance().setCustomKey( eventKey, eventVal );
		}
	}
	
	/**
	 * Static entry points that route through the singleton to the instance methods above.
	 */
	public static void postCrashlyticsCustomLog( String logMessage )
	{
		getInstance().____postCrashlyticsCustomLog___(logMessage);
	}

	public static void ___postDeltaDNAEvent___( JSONObject parameters ) throws JSONException
	{
		getInstance().____postDeltaDNAEvent___(parameters);
	}

	public static void ___postDeltaDNATransactionEvent___( JSONObject parameters ) throws JSONException
	{
		getInstance().____postDeltaDNATransactionEvent___(parameters);
	}

	/**
	 * A missing "message" throws inside the try and is swallowed, so nothing is recorded.
	 */
	public void ____postNonFatalError___(JSONObject params) throws JSONException
	{
		try
		{
			String theMessage = params.getString("message");
			postNonFatalError(theMessage);
		}
		catch(Exception e)
		{

		}
	}
	
	/**
	 * Wrapping the text in a RuntimeException lets Crashlytics record it as a non-fatal issue; its
	 * stack trace points at this method.
	 */
	public static void postNonFatalError(String error)
	{
		FirebaseCrashlytics.getInstance().recordException( new RuntimeException(error) );
	}
	
	/**
	 * The custom key is overwritten on each call, so Crashlytics keeps only the latest trim level,
	 * while each call also adds a log line. The level is then sent to the GL thread as
	 * onReceiveMemoryWarning with trimMemoryLevel, for example {"trimMemoryLevel":15}.
	 */
	public static void onTrimMemory(final int level)
	{
		LogWrapper.d("Memory", "Zuluu:: onTrimMemory Warning Received " + level);
		ModuleAnalytics.setCrashlyticsCustomKey("onTrimMemoryLastLevel", Integer.toString(level));
		ModuleAnalytics.postCrashlyticsCustomLog("onTrimMemory LEVEL = " + level);
		
		// Send message to GL here.
		JSONObject message = new JSONObject();
		try {
			message.put("trimMemoryLevel", level);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		LogWrapper.d(TAG, "Sending ads status to GL thread.");
		CommonModuleUtils.SendMessageWithParametersInGLThread("onReceiveMemoryWarning", message);
	}
	
	/**
	 * Unlike onTrimMemory, this records to Crashlytics only and sends no message to the native
	 * side.
	 */
	public static void onLowMemory()
	{
		LogWrapper.d("Memory", "Zuluu:: OnLowMemory Warning Received");
		ModuleAnalytics.setCrashlyticsCustomKey("onLowMemory", "YES");
		ModuleAnalytics.postCrashlyticsCustomLog("onLowMemory Warning Received");
	}
}
