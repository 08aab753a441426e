/*
 * Stand-in for the Facebook SDK's GraphRequest, limited to the "me" request: it answers from the
 * profile carried by the given AccessToken. The "fields" parameter (comma-separated) selects the
 * profile keys answered; keys the profile lacks are left out. executeAsync calls back
 * synchronously, on the calling thread, before it returns. A null token fails with code
 * ERROR_NO_TOKEN, an expired one with ERROR_TOKEN_EXPIRED, one without a profile (a token the
 * server does not know, e.g. revoked) with ERROR_INVALID_TOKEN; on failure the JSONObject is null.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;
public class GraphRequest {

    public static final int ERROR_NO_TOKEN = 1;
    public static final int ERROR_TOKEN_EXPIRED = 2;
    public static final int ERROR_INVALID_TOKEN = 3;

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public void executeAsync() {
        if (accessToken == null) {
            deliver(null, new FacebookRequestError(ERROR_NO_TOKEN, "No access token"));
            return;
        }
        if (accessToken.isExpired()) {
            deliver(null, new FacebookRequestError(ERROR_TOKEN_EXPIRED, "Access token has expired"));
            return;
        }

        JSONObject profile = accessToken.getProfile();
        if (profile == null) {
            deliver(null, new FacebookRequestError(ERROR_INVALID_TOKEN, "Invalid access token"));
            return;
        }
        JSONObject answer = new JSONObject();
        try {
            for (String field : parameters.getString("fields", "").split(",")) {
                String key = field.trim();
                if (profile.has(key)) {
                    answer.put(key, profile.get(key));
                }
            }
        } catch (JSONException e) {
            // keys come from the profile itself, so this does not happen
            throw new IllegalStateException(e);
        }
        deliver(answer, null);
    }

    private void deliver(JSONObject object, FacebookRequestError error) {
        if (callback != null) {
            callback.onCompleted(object, new GraphResponse(error));
        }
    }
}
