/*
 * Stand-in for the Facebook SDK's LoginManager.
 *
 * logInWithReadPermissions starts com.facebook.FacebookActivity with
 * activity.startActivityForResult(intent, REQUEST_CODE); the intent carries the permissions
 * (EXTRA_PERMISSIONS, a String ArrayList) and the LoginBehavior name (EXTRA_LOGIN_BEHAVIOR).
 * The result of that screen, passed to CallbackManager.onActivityResult(REQUEST_CODE, ...), goes
 * synchronously to the callback given to registerCallback:
 * - data built by createErrorResult(message), whatever the result code: onError(FacebookException
 *   with that message);
 * - RESULT_OK with data built by createSuccessResult(token): the token (with its profile) becomes
 *   the current AccessToken, then onSuccess(LoginResult);
 * - RESULT_OK without a token: onError("Login result carries no access token");
 * - any other result code: onCancel().
 * Tests play the user signing in by feeding createSuccessResult(...) with RESULT_OK.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final int REQUEST_CODE = 4242;
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    public static final String EXTRA_LOGIN_BEHAVIOR = "com.facebook.login.LOGIN_BEHAVIOR";

    private static final String EXTRA_TOKEN = "com.facebook.login.TOKEN";
    private static final String EXTRA_EXPIRES_AT = "com.facebook.login.EXPIRES_AT";
    private static final String EXTRA_PROFILE = "com.facebook.login.PROFILE";
    private static final String EXTRA_ERROR = "com.facebook.login.ERROR";

    private static final LoginManager instance = new LoginManager();

    private volatile LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /** Result data of a successful sign-in: the token, its expiry and its profile. */
    public static Intent createSuccessResult(AccessToken token) {
        Intent data = new Intent();
        data.putExtra(EXTRA_TOKEN, token.getToken());
        data.putExtra(EXTRA_EXPIRES_AT, token.getExpiresAtMillis());
        if (token.getProfile() != null) {
            data.putExtra(EXTRA_PROFILE, token.getProfile().toString());
        }
        return data;
    }

    /** Result data of a failed sign-in. */
    public static Intent createErrorResult(String message) {
        return new Intent().putExtra(EXTRA_ERROR, message);
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(REQUEST_CODE, (resultCode, data) -> onLoginResult(resultCode, data, callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        intent.putExtra(EXTRA_LOGIN_BEHAVIOR, loginBehavior.name());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (data != null && data.hasExtra(EXTRA_ERROR)) {
            callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
            return;
        }

        String tokenString = data != null ? data.getStringExtra(EXTRA_TOKEN) : null;
        if (tokenString == null) {
            callback.onError(new FacebookException("Login result carries no access token"));
            return;
        }
        JSONObject profile = null;
        String profileString = data.getStringExtra(EXTRA_PROFILE);
        if (profileString != null) {
            try {
                profile = new JSONObject(profileString);
            } catch (JSONException e) {
                callback.onError(new FacebookException("Bad profile in login result: " + e.getMessage()));
                return;
            }
        }

        AccessToken token = new AccessToken(tokenString, data.getLongExtra(EXTRA_EXPIRES_AT, 0L), profile);
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token));
    }
}
