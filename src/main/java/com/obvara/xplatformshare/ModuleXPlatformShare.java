/*
 * Opens the system share chooser with a text message and reports back when the chooser returns.
 * ___showShareScreen___ builds a plain-text ACTION_SEND intent and asks the package manager which
 * activities can handle it. It drops excluded packages and starts a chooser listing one
 * package-bound intent per remaining activity. The trackLimits flag is kept in a static field
 * because the result arrives later in the static onActivityResult, which sends it back with
 * isShareDone. initialize registers this object with AndroidNDKHelper.
 */
package com.obvara.xplatformshare;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.common.CommonModuleUtils;
import com.obvara.common.LogWrapper;
import com.obvara.common.ModuleCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleXPlatformShare {

    private final String TAG = ModuleXPlatformShare.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult; onActivityResult acts only on results
     * carrying it.
     */
    public static final int XPLATFORMSHARE_RESULTCODE = 1100;
    private static boolean s_trackLimits = false;

    public void initialize() {
        LogWrapper.d(TAG, "initialize");
        AndroidNDKHelper.AddNDKReceiver(this, "ndk-receiver-xplatformshare-module");
    }

    public void ___showShareScreen___(final JSONObject jsonObject) throws JSONException {
        LogWrapper.d(TAG, "showShareScreen");

        String message = jsonObject.getString("message");
        String ShareURL = jsonObject.getString("ShareURL");
        String message_title = jsonObject.getString("title");

        // Message and URL are joined with a newline; for example, message "Hi" and ShareURL "u"
        // give "Hi\nu".
        final String shareBody = String.format("%s\n%s", message, ShareURL);
        s_trackLimits = jsonObject.getBoolean("trackLimits");

        //create a blacklist of the plugins that you do not want to appear in the dialog.

        final ArrayList<String> blacklist = new ArrayList<String >();
        blacklist.add("com.android.bluetooth");
        blacklist.add("com.google.android.apps.docs");
        blacklist.add("com.samsung.android.app.memo");
        blacklist.add("com.google.android.apps.translate");
        blacklist.add("org.mozilla.firefox");

        final Intent intent = buildSendIntent(null, message_title, shareBody);
        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        final List<ResolveInfo> activities = ModuleCommon._context.getPackageManager().queryIntentActivities(intent, 0);
        // An app with several share activities yields several identical package-bound intents, one
        // per activity.
        for (ResolveInfo info : activities) {
            final String packageName = info.activityInfo.packageName;
            if (blacklist.contains(packageName)) continue;
            final Intent targetedShareIntent = buildSendIntent(packageName, message_title, shareBody);
            targetedShareIntents.add(targetedShareIntent);
        }

        final Intent chooserIntent;
        // With one remaining target the extra array is empty. With none, the generic intent lets
        // the chooser list every handler, excluded packages included.
        if (targetedShareIntents.size() > 0) {
            //the first target becomes the chooser's main intent, the rest are extra entries
            chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share using");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));
        } else {
            chooserIntent = Intent.createChooser(intent, "Share using");
        }

        ModuleCommon._context.startActivityForResult(chooserIntent, XPLATFORMSHARE_RESULTCODE);
    }

    /**
     * A non-null packageName pins the intent to that one app, while null leaves it open to any
     * handler.
     */
    private final Intent buildSendIntent(final String packageName, final String title, final String text) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TITLE, title);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (packageName != null)
            shareIntent.setPackage(packageName);
        return shareIntent;

    }

    /**
     * Sends isShareDone true for any resultCode once the request code matches, together with
     * trackLimits from the most recent ___showShareScreen___ call.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == XPLATFORMSHARE_RESULTCODE) {
            final HashMap<String, Object> value = new HashMap<>();
            value.put("isShareDone",true);
            value.put("trackLimits",s_trackLimits);
            CommonModuleUtils.SendMessageWithParametersInGLThread("sharingCompleteCallback", new JSONObject(value));
        }
    }
}
