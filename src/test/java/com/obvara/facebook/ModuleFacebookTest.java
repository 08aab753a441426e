/*
 * Drives ModuleFacebook through its bridge group and checks the replies sent back to native code,
 * the login screen it starts, the current access token and the events logged through
 * AppEventsLogger. Tests place tokens with AccessToken.setCurrentAccessToken. A token's profile
 * JSON is what the me request returns, and a null profile makes that request fail as it would for
 * a revoked token. Results from the login screen come back through receiveResult, which reaches
 * the module through the activity's onActivityResult.
 */
package com.obvara.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.obvara.ModuleTestBase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ModuleFacebookTest extends ModuleTestBase {

    private static final String GROUP = "ndk-receiver-module-Facebook";

    /**
     * A token that expires expiresInMillis from now; its profile supplies the user id, the names,
     * the email and the two friend ids that the login reply carries.
     */
    private static AccessToken token(long expiresInMillis) throws Exception {
        JSONObject profile = new JSONObject("{\"id\":\"7\",\"name\":\"Ann Lee\",\"first_name\":\"Ann\","
                + "\"last_name\":\"Lee\",\"email\":\"ann@x.org\",\"friends\":{\"data\":[{\"id\":\"8\"},{\"id\":\"9\"}]}}");
        return new AccessToken("tok", System.currentTimeMillis() + expiresInMillis, profile);
    }

    /** A token the server no longer knows (revoked): the "me" request fails with it. */
    private static AccessToken revokedToken() {
        return new AccessToken("revoked", System.currentTimeMillis() + 60000, null);
    }

    /**
     * A forced login with behaviour 1 must start FacebookActivity under LoginManager.REQUEST_CODE;
     * the started intent is returned so that a result can be fed back to it.
     */
    private ShadowActivity.IntentForResult startLogin() throws Exception {
        send(GROUP, "___login___", "{\"forced\":true,\"behaviour\":1}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(LoginManager.REQUEST_CODE, started.requestCode);
        return started;
    }

    @Test
    public void checkLoginStatusSendsTokenOnlyWhenLoggedIn() throws Exception {
        send(GROUP, "___checkLoginStatus___", "{}");
        // Without a current token, the status reply is an empty object.
        assertEquals(0, lastSent("onLoginStatusResult").params.length());

        AccessToken.setCurrentAccessToken(token(60000));
        send(GROUP, "___checkLoginStatus___", "{}");
        assertEquals("tok", lastSent("onLoginStatusResult").params.getString("accessToken"));
    }

    @Test
    public void messengerInstallStatusFollowsPackageManager() throws Exception {
        send(GROUP, "___FBMessengerInstallStatus___", "{}");
        // The install status follows whether com.facebook.orca is known to the package manager.
        assertFalse(lastSent("onFBMessengerInstallStatusResult").params.getBoolean("FBMessengerInstallStatus"));

        PackageInfo info = new PackageInfo();
        info.packageName = "com.facebook.orca";
        shadowOf(activity.getPackageManager()).installPackage(info);
        send(GROUP, "___FBMessengerInstallStatus___", "{}");
        // Installing the package flips the reply to true.
        assertEquals(true, lastSent("onFBMessengerInstallStatusResult").params.getBoolean("FBMessengerInstallStatus"));
    }

    @Test
    public void forcedLoginOpensScreenAndSendsUserData() throws Exception {
        AccessToken.setCurrentAccessToken(token(60000));
        ShadowActivity.IntentForResult started = startLogin();
        // Forcing opens the screen even though a valid token exists, and no login result is sent
        // until the screen answers.
        assertNull(lastSent("onLoginResult"));

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                LoginManager.createSuccessResult(token(60000)));

        JSONObject reply = lastSent("onLoginResult").params;
        assertEquals("tok", reply.getString("accessToken"));
        assertEquals("7", reply.getString("userID"));
        assertEquals("Ann Lee", reply.getString("userName"));
        assertEquals("Ann", reply.getString("userFirstName"));
        assertEquals("Lee", reply.getString("userLastName"));
        assertEquals("ann@x.org", reply.getString("userEmail"));
        // The friends data objects are reduced to an array of their ids.
        assertEquals("[\"8\",\"9\"]", reply.getJSONArray("userFriendsList").toString());
    }

    @Test
    public void loginScreenCancelAndErrorAreSentAsErrors() throws Exception {
        // A cancel with no data reports Cancelled by user with code 0.
        shadowOf(activity).receiveResult(startLogin().intent, Activity.RESULT_CANCELED, null);
        JSONObject reply = lastSent("onLoginResult").params;
        assertEquals("Cancelled by user", reply.getString("error"));
        assertEquals(0, reply.getInt("code"));

        // An error result passes its message through as error.
        shadowOf(activity).receiveResult(startLogin().intent, Activity.RESULT_CANCELED,
                LoginManager.createErrorResult("no network"));
        assertEquals("no network", lastSent("onLoginResult").params.getString("error"));
    }

    @Test
    public void unforcedLoginResumesValidSessionWithoutScreen() throws Exception {
        AccessToken.setCurrentAccessToken(token(60000));
        // Without forced, a valid token is resumed: the user data is sent and no screen opens.
        send(GROUP, "___login___", "{\"behaviour\":1}");

        assertEquals("7", lastSent("onLoginResult").params.getString("userID"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void unforcedLoginWithRevokedTokenClearsItAndOpensScreen() throws Exception {
        AccessToken.setCurrentAccessToken(revokedToken());
        // With forced false and a revoked token, the token is cleared and the screen opens
        // instead, with no result sent yet.
        send(GROUP, "___login___", "{\"forced\":false,\"behaviour\":0}");

        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(lastSent("onLoginResult"));
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void loginWithoutBehaviourSendsWarningAndOpensNothing() throws Exception {
        // behaviour is missing, so a warning goes to native code and no screen opens.
        send(GROUP, "___login___", "{\"forced\":true}");

        assertNotNull(lastSent("sendGameAnalyticsWarningForFacebook"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void logoutAnswersOnlyWhenLoggedIn() throws Exception {
        send(GROUP, "___logout___", "{}");
        // Logging out without a token sends no reply.
        assertNull(lastSent("onLogoutResult"));

        AccessToken.setCurrentAccessToken(token(60000));
        send(GROUP, "___logout___", "{}");
        // With a token, logout replies and clears the token.
        assertNotNull(lastSent("onLogoutResult"));
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void resumeSessionWithRevokedTokenClearsItAndSendsError() throws Exception {
        AccessToken.setCurrentAccessToken(revokedToken());
        // The me request fails, so native code gets Invalid access token with
        // GraphRequest.ERROR_INVALID_TOKEN, and the token is dropped.
        ModuleFacebook.resumeSession();

        JSONObject reply = lastSent("onLoginResult").params;
        assertEquals("Invalid access token", reply.getString("error"));
        assertEquals(GraphRequest.ERROR_INVALID_TOKEN, reply.getInt("code"));
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void eventLoggersReachAppEventsLogger() throws Exception {
        send(GROUP, "___logCustomEvent___", "{\"event_name\":\"c1\",\"event_value\":\"2.5\"}");
        // The value bad is not a number and is logged as 0, while event_params become the event's
        // params.
        send(GROUP, "___logCustomEvent___", "{\"event_name\":\"c2\",\"event_value\":\"bad\",\"event_params\":{\"k\":\"v\"}}");
        send(GROUP, "___logAchievementUnlocked___", "{\"description\":\"first win\"}");
        send(GROUP, "___logAddToCart___", "{\"currency\":\"USD\",\"amount\":4,\"content_id\":\"cart\"}");
        send(GROUP, "___logCompleteRegistration___", "{\"registration_method\":\"fb\",\"currency\":\"EUR\"}");
        send(GROUP, "___logContentView___", "{\"currency\":\"USD\",\"amount\":3,\"content_id\":\"view\"}");
        send(GROUP, "___logInitiatedCheckout___", "{\"currency\":\"USD\",\"amount\":4,\"content_id\":\"chk\"}");
        // The level goes into the event name, so level 3 yields achieved_level_3.
        send(GROUP, "___logLevelAchieved___", "{\"level\":3}");
        send(GROUP, "___logPurchase___", "{\"currency\":\"USD\",\"amount\":4.99,\"content_id\":\"buy\"}");
        send(GROUP, "___logRate___", "{\"content_id\":\"rate\",\"max_rating_value\":\"5\"}");

        Map<String, AppEventsLogger.LoggedEvent> events = new HashMap<>();
        // Waits for ten events, for up to 5000 ms, because the events may be logged after send
        // returns; keying by name means the ten calls must produce ten distinct names.
        for (AppEventsLogger.LoggedEvent event : AppEventsLogger.awaitEvents(10, 5000)) {
            events.put(event.name, event);
        }
        assertEquals(10, events.size());
        assertEquals(2.5, events.get("c1").value, 0);
        assertEquals(0, events.get("c2").value, 0);
        assertEquals("v", events.get("c2").params.getString("k"));
        assertEquals("first win", events.get("unlocked_achievement").params.getString("description"));
        assertEquals(4, events.get("added_to_cart").value, 0);
        assertEquals("cart", events.get("added_to_cart").params.getString("content_id"));
        assertEquals("USD", events.get("added_to_cart").params.getString("currency"));
        assertEquals("fb", events.get("completed_registration").params.getString("registration_method"));
        assertEquals("EUR", events.get("completed_registration").params.getString("currency"));
        assertEquals(3, events.get("viewed_content").value, 0);
        assertEquals("view", events.get("viewed_content").params.getString("content_id"));
        assertEquals("chk", events.get("initiated_checkout").params.getString("content_id"));
        assertEquals(3, events.get("achieved_level_3").params.getInt("level"));
        // The purchase is keyed by the logger's own purchase event name and carries a Currency
        // object.
        AppEventsLogger.LoggedEvent purchase = events.get(AppEventsLogger.PURCHASE_EVENT_NAME);
        // A small tolerance absorbs the binary rounding of 4.99.
        assertEquals(4.99, purchase.value, 1e-9);
        assertEquals("USD", purchase.currency.getCurrencyCode());
        assertEquals("buy", purchase.params.getString("content_id"));
        assertEquals("5", events.get("rated").params.getString("max_rating_value"));
    }
}
