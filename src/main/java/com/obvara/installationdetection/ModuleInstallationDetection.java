/*
 * Answers queries about which apps are installed on the device, and can start another app.
 * initialize stores ModuleCommon._context as the activity and passes this object to
 * AndroidNDKHelper.AddNDKReceiver under a receiver name. It must run before any other method,
 * because every lookup goes through that stored activity. Each ___name___ method reads package
 * names from a JSONObject and tests them with isPackageInstalled. It then sends a JSON result
 * under a message name through CommonModuleUtils.SendMessageWithParametersInGLThread, except
 * ___launchApp___, which only starts the app.
 */
package com.obvara.installationdetection;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.common.CommonModuleUtils;
import com.obvara.common.LogWrapper;
import com.obvara.common.ModuleCommon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleInstallationDetection {

    private static final String TAG = ModuleInstallationDetection.class.getSimpleName();
    private Activity activity = null;

    public void initialize() {
        LogWrapper.d(TAG, "initialize");
        activity = ModuleCommon._context;
        AndroidNDKHelper.AddNDKReceiver(this, "ndk-receiver-installationdetection-module");
    }
    /**
     * Compares ignoring case, so a queried "com.Example.Game" counts as current when the own
     * package name is "com.example.game".
     */
    private boolean isCurrentGame(String packagename) {
        return activity.getPackageName().equalsIgnoreCase(packagename);
    }

    /**
     * A package counts as installed when getPackageInfo finds it, and a NameNotFoundException is
     * mapped to false. GET_ACTIVITIES only adds activity data to the returned info, which is
     * discarded here.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager packageManager = this.activity.getPackageManager();
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The reply echoes packageName next to isInstalled so the receiver can tell which query it
     * answers. A missing packageName key throws JSONException before anything is sent.
     */
    public void ___isGameInstalled___(JSONObject jsonObject) throws JSONException {
        final String packageName = jsonObject.getString("packageName");
        final boolean isGameInstalled = isPackageInstalled(packageName);

        final JSONObject result = new JSONObject();
        result.put("isInstalled", isGameInstalled);
        result.put("packageName", packageName);

        CommonModuleUtils.SendMessageWithParametersInGLThread("isGameInstalledStatus", result);
    }

    public void ___checkNumerOfGameInstalled___(JSONObject jsonObject) throws JSONException {

        final JSONArray packageNames = jsonObject.getJSONArray("packageNames");
        int numberOfGameInstalled = 0;
        // Duplicates are counted each time, so ["a","a"] with "a" installed gives 2, and an empty
        // array sends 0.
        for (int index = 0; index < packageNames.length(); index++) {
            final String packageName = packageNames.getString(index);
            final boolean isGameInstalled = isPackageInstalled(packageName);
            if (isGameInstalled) {
                numberOfGameInstalled++;
            }
        }

        final JSONObject result = new JSONObject();
        result.put("numberOfGamesInstalled", numberOfGameInstalled);

        CommonModuleUtils.SendMessageWithParametersInGLThread("numberOfGameInstalledStatus", result);
    }

    public void ___checkListOfGameInstalled___(JSONObject jsonObject) throws JSONException {

        final JSONArray packageNames = jsonObject.getJSONArray("packageNames");
        final JSONObject result = new JSONObject();
        for (int index = 0; index < packageNames.length(); index++) {
            final String packageName = packageNames.getString(index);
            final boolean isGameInstalled = isPackageInstalled(packageName);
            // Package names become keys, so a duplicate entry overwrites its earlier key with the
            // same value and the result holds one key per distinct name.
            result.put(packageName, isGameInstalled);
        }

        CommonModuleUtils.SendMessageWithParametersInGLThread("checkListOfGameInstalledStatus", result);
    }

    public void ___checkAllGamesInstalled___(JSONObject jsonObject) throws JSONException {

        final JSONArray packageNames = jsonObject.getJSONArray("packageNames");
        final JSONObject result = new JSONObject();
        for (int index = 0; index < packageNames.length(); index++) {
            final String packageName = packageNames.getString(index);
            final boolean isGameInstalled = isPackageInstalled(packageName);
            final boolean isCurrentGame = isCurrentGame(packageName);

            final JSONObject gameDetail = new JSONObject();
            gameDetail.put("kIsInstalled", isGameInstalled);
            gameDetail.put("kIsCurrentGame", isCurrentGame);

            // Each entry nests both flags; for example, the running app's own package gives
            // kIsInstalled true and kIsCurrentGame true.
            result.put(packageName, gameDetail);
        }

        CommonModuleUtils.SendMessageWithParametersInGLThread("checkAllGamesInstalledStatus", result);
    }

    public void ___launchApp___(final JSONObject jsonObj) throws JSONException {
        // No reply message is sent by this method in either case.
        Intent i = activity.getPackageManager()
                .getLaunchIntentForPackage(jsonObj.getString("packageName"));
        // no launch intent when the package is missing or has no launcher activity
        if (i != null) {
            activity.startActivity(i);
        }
    }
}
