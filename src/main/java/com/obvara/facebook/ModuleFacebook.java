/*
 * Connects the native game layer to the Facebook Android SDK for login, logout, session checks and
 * app-event logging. initialize() creates the single static handler, which builds the event logger
 * and registers the login callback on a shared CallbackManager; the activity must forward its
 * results to that manager through onActivityResult. A successful login or resume goes through
 * requestUserData, which fetches profile fields and sends onLoginResult either with user data or
 * with a dumpError object. The log methods read fields from the params JSON and pass them to
 * AppEventsLogger, mostly on a new thread; a missing field throws and is caught, so nothing is
 * logged. The static resumeSession and onActivityResult depend on the static state that initialize
 * sets.
 */
package com.obvara.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;

import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obvara.common.CommonModuleUtils;
import com.obvara.common.LogWrapper;
import com.obvara.common.ModuleCommon;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Currency;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleFacebook {

	/**
	 * Reports a failed Graph request for the current user; each caller chooses whether to retry
	 * login, clear the token or send an error to native code.
	 */
	private interface IFBRequestErrorListner {
		public void onError(FacebookRequestError error);
	}


	private static String TAG = "ModuleFacebook";
	public static ModuleFacebook handler;
	Activity activity = null;
	/**
	 * Login results reach the callback registered in init only if onActivityResult passes the
	 * activity's results here.
	 */
	private static CallbackManager callbackManager;
	public static AppEventsLogger logger;

	/**
	 * Digests only the first signing signature and Base64-encodes it; if there are no signatures
	 * or the lookup throws, the placeholder text is returned.
	 */
	private String getKeyHash(Context pContext) {
		String key = "FAILED_TO_GET. USE OTHER METHOD!";
		try {
			PackageInfo info = pContext.getPackageManager()
					.getPackageInfo(pContext.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				key = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				break;
			}
		} catch (Exception ex) {
			// falls back to the default message
		}

		return key;
	}

	/**
	 * A token that exists but has expired counts as logged out, so ___login___ falls through to a
	 * fresh login instead of resuming.
	 */
	private boolean isLoggedIn() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null && !accessToken.isExpired();
	}

	/**
	 * Builds the failure form of onLoginResult; a cancel, for example, yields {"error":"Cancelled
	 * by user","code":0}.
	 */
	private JSONObject dumpError(String errorMsg, int errorCode) {
		JSONObject errorResponse = new JSONObject();

		try {
			errorResponse.put("error", errorMsg);
			errorResponse.put("code", errorCode);
		} catch (JSONException jsoe) {
			jsoe.printStackTrace();
		}

		return errorResponse;
	}

	public void ___checkLoginStatus___(JSONObject params)
	{
		// Stays empty when no valid token exists, so native code tells the two states apart by
		// whether accessToken is present; params is ignored.
		final JSONObject loginData = new JSONObject();
		if (isLoggedIn()) {
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			try {
				loginData.put("accessToken", accessToken.getToken());
			}
			catch (JSONException jsonexception) {
				jsonexception.printStackTrace();
			}
		}

		((ModuleCommon)ModuleCommon._context).runOnGLThread(new Runnable() {
			@Override
			public void run() {
				AndroidNDKHelper.SendMessageWithParameters("onLoginStatusResult", loginData);
			}
		});
	}

	public void ___FBMessengerInstallStatus___(JSONObject params)
	{
		final JSONObject fbMessengerInstallData = new JSONObject();
		PackageManager pm = ModuleCommon._context.getPackageManager();
		// Whether the package is installed is decided only by whether getPackageInfo throws
		// NameNotFoundException for that name.
		try {
			pm.getPackageInfo("com.facebook.orca", PackageManager.GET_META_DATA);
			try {
				fbMessengerInstallData.put("FBMessengerInstallStatus", true);
			} catch (JSONException jsonexception) {
				jsonexception.printStackTrace();
			}
		}	catch (PackageManager.NameNotFoundException nnfe){
			try {
				fbMessengerInstallData.put("FBMessengerInstallStatus", false);
			} catch (JSONException jsonexception) {
				jsonexception.printStackTrace();
			}
		}

		((ModuleCommon)ModuleCommon._context).runOnGLThread(new Runnable() {
			@Override
			public void run() {
				AndroidNDKHelper.SendMessageWithParameters("onFBMessengerInstallStatusResult", fbMessengerInstallData);
			}
		});
	}

	/**
	 * Captures the token at call time and runs the profile request asynchronously. On a Graph
	 * error only the listener is called, so with a null listener nothing is sent to native code.
	 */
	private void requestUserData(final IFBRequestErrorListner listner) {
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
				final JSONObject loginData = new JSONObject();
				FacebookRequestError error = graphResponse.getError();

				if (error == null) {
					LogWrapper.d(TAG, "FB_USERDATA request COMPLETED");

					try {
						// If a field is missing, get throws and the remaining fields are skipped,
						// but the partly filled loginData is still sent; a missing last_name, for
						// example, leaves out the friends list and email.
						loginData.put("accessToken", accessToken.getToken());

						loginData.put("userID", jsonObject.get("id"));
						loginData.put("userName", jsonObject.get("name"));
						loginData.put("userFirstName", jsonObject.get("first_name"));
						loginData.put("userLastName", jsonObject.get("last_name"));

						if (jsonObject.has("friends")) {
							// Keeps only each entry's id, so a data array of [{id:"1"},{id:"2"}]
							// becomes ["1","2"].
							JSONArray jsonArrayfriends = jsonObject.getJSONObject("friends").getJSONArray("data");
							JSONArray friendsIDs = new JSONArray();
							for (int i = 0; i < jsonArrayfriends.length(); i++) {
								friendsIDs.put(jsonArrayfriends.getJSONObject(i).getString("id"));
							}
							loginData.put("userFriendsList", friendsIDs);
						}

						if (jsonObject.has("email")) {
							loginData.put("userEmail", jsonObject.get("email"));
						}
					} catch (JSONException jsonexception) {
						jsonexception.printStackTrace();
					}

					CommonModuleUtils.SendMessageWithParametersInGLThread("onLoginResult", loginData);
				} else {
					if (listner != null) {
						LogWrapper.e(TAG, "FB_USERDATA request FAILED!");
						listner.onError(graphResponse.getError());
					}
				}
			}
		});

		Bundle parameters = new Bundle();
		// These fields must match the keys read in onCompleted; friends and email are read there
		// only when the response has them.
		parameters.putString("fields", "id,name,first_name,last_name,email,friends");
		request.setParameters(parameters);
		request.executeAsync();

	}

	/**
	 * Returns false without any request when no valid token exists; true means a user-data request
	 * is in flight, and its outcome arrives later as onLoginResult or through the listener.
	 */
	private boolean resumeSession(final IFBRequestErrorListner listener) {
		if (!isLoggedIn()) {
			return false;
		}

		requestUserData(new IFBRequestErrorListner() {
			@Override
			public void onError(FacebookRequestError error) {
				if (listener != null) {
					listener.onError(error);
				}
			}
		});

		return true;
	}

	public static void initialize() {
		// A repeated call keeps the existing handler and skips init, so the login callback is
		// registered only once.
		if (handler == null) {
			handler = new ModuleFacebook();
			handler.init();
		}
	}

	public void init() {
		// ModuleCommon._context must already be set, because the activity field, the logger and
		// the key-hash lookup all use it.
		activity = ModuleCommon._context;
		AndroidNDKHelper.AddNDKReceiver(this, "ndk-receiver-module-Facebook");

		logger = AppEventsLogger.newLogger(ModuleCommon._context);

		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        LogWrapper.d(TAG, "KEYHASH (ADD TO FB ANDROID APPLICATION): "+getKeyHash(activity));
			
		callbackManager = CallbackManager.Factory.create();
		// On success, native code receives onLoginResult only after the profile fetch completes;
		// cancel and error send the dumpError form at once.
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						LogWrapper.d(TAG, "login SUCCESS!. Requesting user data...");

						requestUserData(new IFBRequestErrorListner() {

							@Override
							public void onError(FacebookRequestError error) {

								CommonModuleUtils.SendMessageWithParametersInGLThread("onLoginResult", dumpError(error.getErrorMessage(), error.getErrorCode()));
							}
						});
						
					}

					@Override
					public void onCancel() {
						LogWrapper.i(TAG, "login CANCELLED!");

						CommonModuleUtils.SendMessageWithParametersInGLThread("onLoginResult", dumpError("Cancelled by user", 0));
					}

					@Override
					public void onError(FacebookException exception) {
						LogWrapper.e(TAG, "login ERROR " + exception.getLocalizedMessage());

						CommonModuleUtils.SendMessageWithParametersInGLThread("onLoginResult", dumpError(exception.getLocalizedMessage(), exception.hashCode()));
					}
				});
	}

    /**
     * Does nothing when offline. handler must already exist; on a Graph error the stored token is
     * cleared so that the next ___login___ performs a full login.
     */
    public static void resumeSession() {

		if (CommonModuleUtils.isConnectedToInternet()) {
			
			handler.resumeSession(new IFBRequestErrorListner() {

				@Override
				public void onError(FacebookRequestError error) {

					LogWrapper.e(TAG, "failed to restore session with current AccessToken. Need re login");

					AccessToken.setCurrentAccessToken(null);

					CommonModuleUtils.SendMessageWithParametersInGLThread("onLoginResult", handler.dumpError(error.getErrorMessage(), error.getErrorCode()));

				}
			});
		}
	}

	/**
	 * callbackManager is null until initialize has run, so this must not be called before then.
	 */
	public static void onActivityResult(int requestCode, int resultCode,Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void ___login___(final JSONObject _params)
	{
		try {
			boolean forced = false;
			try {
				// A missing or unreadable forced flag is logged and treated as false, so the
				// method tries to resume first.
				forced = _params.getBoolean("forced");
			} catch (JSONException jsonexception) {
				jsonexception.printStackTrace();
			}

			// A resume whose Graph request fails clears the token and calls ___login___ again with
			// the same params; that call finds no valid token and starts a real login.
			if (forced || !resumeSession(new IFBRequestErrorListner() {

				@Override
				public void onError(FacebookRequestError error) {
					AccessToken.setCurrentAccessToken(null);

					___login___(_params);
				}
			})) {

				try {
					// 1 selects NATIVE_WITH_FALLBACK, while 0 and 2 both select WEB_ONLY; any
					// other number keeps the manager's current behavior. A missing key throws, is
					// rethrown and ends in the outer catch before any login starts.
					int behaviour = _params.getInt("behaviour");

					if (behaviour == 0) {
						LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
					}
					else if (behaviour == 1) {
						LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
					}
					else if (behaviour == 2) {
						LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
					}
				} catch (Exception exception){
					exception.printStackTrace();

					throw exception;
				}

				LoginManager.getInstance().logInWithReadPermissions(
						activity,
						Arrays.asList("public_profile", "email", "user_friends"));
			}
		}
		catch (Exception exception)
		{
			// Any exception on the login path is reported to native code by this message with an
			// empty object, and no onLoginResult is sent.
			AndroidNDKHelper.SendMessageWithParameters("sendGameAnalyticsWarningForFacebook", new JSONObject());
		}
	}

	public void ___logout___(JSONObject params) {
		// With no valid token nothing is sent, so an already logged-out user gets no
		// onLogoutResult.
		if (isLoggedIn()) {
			LoginManager.getInstance().logOut();
			AccessToken.setCurrentAccessToken(null);

			CommonModuleUtils.SendMessageWithParametersInGLThread("onLogoutResult", null);
		}
	}

	public void ___logCustomEvent___(JSONObject params) {
		try {
			// event_name is required; without it the outer catch ends the call and nothing is
			// logged.
			final String eventName = params.getString("event_name");

			String valueStr;
			if (params.has("event_value")) {
				valueStr = params.getString("event_value");
			} else {
				valueStr = "0";
			}

			double values;
			try {
				// A non-numeric event_value is logged and becomes 0, so "abc" logs 0.0 while "2.5"
				// logs 2.5.
				values = Double.parseDouble(valueStr);
			} catch (NumberFormatException exception) {
				values = 0;
				exception.printStackTrace();
			}

			final double eventValue = values;

			JSONObject eventParams = null;
			if (params.has("event_params")) {
				eventParams = params.getJSONObject("event_params");
			}

			final Bundle paramsBundle = new Bundle();
			if (eventParams != null) {
				// Each value is copied into the bundle as a string through getString; a value that
				// getString rejects throws and aborts the call before the thread starts.
				Iterator<String> iterator = eventParams.keys();
				while (iterator.hasNext()) {
					String keyString = iterator.next();
					paramsBundle.putString(keyString, eventParams.getString(keyString));
				}
			}

			// The name, value and bundle are all built before the thread starts, so the worker
			// only calls logEvent.
			new Thread(new Runnable() {
				@Override
				public void run() {
					logger.logEvent(eventName, eventValue, paramsBundle);
				}
			}).start();

		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void ___logAchievementUnlocked___(JSONObject params) {
		try {

			final String description = params.getString("description");

			new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle paramsBundle = new Bundle();
					paramsBundle.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, description);
					logger.logEvent(AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT, 1.0, paramsBundle);
				}
			}).start();
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void ___logAddToCart___(JSONObject params) {
		try {
			final String currency = params.getString("currency");
			// amount is read as an integer and widened to double, so it is logged as a
			// whole-number value.
			final double price = params.getInt("amount");
			final String content_id = params.getString("content_id");

			new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle paramsBundle = new Bundle();
					paramsBundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
					paramsBundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, content_id);
					paramsBundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
					logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, price, paramsBundle);
				}
			}).start();
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void ___logCompleteRegistration___(JSONObject params) {
		try {
			final String registration_method = params.getString("registration_method");
			final String currency_code = params.getString("currency");

			new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle paramsBundle = new Bundle();
					paramsBundle.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, registration_method);
					paramsBundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency_code);
					logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, 1.0, paramsBundle);
				}
			}).start();
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void ___logContentView___(JSONObject params) {
		try {
			final String currency = params.getString("currency");
			final double price = params.getInt("amount");
			final String content_id = params.getString("content_id");

			new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle paramsBundle = new Bundle();
					paramsBundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
					paramsBundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, content_id);
					paramsBundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
					logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, price, paramsBundle);
				}
			}).start();
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void ___logInitiatedCheckout___(JSONObject params) {
		try {
			final String currency = params.getString("currency");
			params.getInt("amount");
			final String content_id = params.getString("content_id");

			new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle paramsBundle = new Bundle();
					paramsBundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
					paramsBundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, content_id);
					paramsBundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
					paramsBundle.putString(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, "1");
					paramsBundle.putString(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, "true");
					logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, 1.0, paramsBundle);
				}
			}).start();
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void ___logLevelAchieved___(JSONObject params) {
		try {
			final int level = params.getInt("level");
			// The level number is appended to the achieved-level event name, so level 3 logs its
			// own event with suffix _3; the level also goes into the bundle.
			final String levelNameString = AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL + "_" + level;

			new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle paramsBundle = new Bundle();
					paramsBundle.putInt(AppEventsConstants.EVENT_PARAM_LEVEL, level);
					logger.logEvent(levelNameString, 1.0, paramsBundle);
				}
			}).start();
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void ___logPurchase___(JSONObject params) {
		try {
			String currency = params.getString("currency");
			// Read as a double, so fractional prices are kept; 0.99 becomes a BigDecimal of 0.99.
			double price = params.getDouble("amount");
			String content_id = params.getString("content_id");

			final Bundle paramsBundle = new Bundle();
			paramsBundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
			paramsBundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
			paramsBundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, content_id);
			// Sends the event to the Facebook SDK APP EVENT system.

			logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency), paramsBundle);
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void ___logRate___(JSONObject params) {
		try {
			final String content_id = params.getString("content_id");
			final String max_rating_value = params.getString("max_rating_value");

			new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle paramsBundle = new Bundle();
					paramsBundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
					paramsBundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, content_id);
					paramsBundle.putString(AppEventsConstants.EVENT_PARAM_MAX_RATING_VALUE, max_rating_value);
					logger.logEvent(AppEventsConstants.EVENT_NAME_RATED, 1.0, paramsBundle);
				}
			}).start();
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * The lifecycle hooks are empty, so pausing or resuming the activity changes no state in this
	 * module.
	 */
	public static void onResume() {
	}


	public static void onPause() {
	}

}
