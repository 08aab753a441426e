/*
 * Stand-in for the Facebook SDK's login screen. Nobody signs in here: it finishes at once, which
 * gives the caller RESULT_CANCELED. Tests play a sign-in by feeding a result built with
 * LoginManager.createSuccessResult / createErrorResult to the activity-result path.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
