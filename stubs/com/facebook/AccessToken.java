/*
 * Stand-in for the Facebook SDK's AccessToken: a token string with an expiry time and the signed-in
 * user's profile (a JSONObject with id, name, first_name, last_name and optionally email and
 * friends {"data":[{"id":...}]}), which the "me" GraphRequest answers from. The current token is a
 * process-wide static. Tests build one with the public constructor.
 */
package com.facebook;

import org.json.JSONObject;

public class AccessToken {

    private static volatile AccessToken currentAccessToken;

    private final String token;
    private final long expiresAtMillis;
    private final JSONObject profile;

    /**
     * @param expiresAtMillis wall-clock time (System.currentTimeMillis) at which the token expires
     * @param profile the user's profile; null answers "me" requests with an empty object
     */
    public AccessToken(String token, long expiresAtMillis, JSONObject profile) {
        this.token = token;
        this.expiresAtMillis = expiresAtMillis;
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public long getExpiresAtMillis() {
        return expiresAtMillis;
    }

    public JSONObject getProfile() {
        return profile;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAtMillis;
    }
}
