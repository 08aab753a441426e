/*
 * Cocos2d-x launcher activity that publishes itself in the static _context and forwards its
 * lifecycle, activity results and memory callbacks to static hooks of the modules. onCreate must
 * store the instance before any module initializes, since CommonModuleUtils reads every context it
 * uses from that field. Each later callback calls the superclass first, except onDestroy, which
 * stops in-app purchases and analytics before the superclass tears the activity down.
 */
package com.obvara.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obvara.analytics.ModuleAnalytics;
import com.obvara.configurationstorage.ModuleConfigurationStorage;
import com.obvara.facebook.ModuleFacebook;
import com.obvara.inapppurchase.InAppPurchaseHandler;
import com.obvara.installationdetection.ModuleInstallationDetection;
import com.obvara.localnotification.ModuleLocalNotification;
import com.obvara.xplatformshare.ModuleXPlatformShare;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity. It creates the modules that need no configuration and hands its
 * lifecycle to the modules' hooks. The configuration-dependent parts (analytics, deltaDNA,
 * in-app purchases) are started by native code once it has sent the configuration.
 */
public class ModuleCommon extends Cocos2dxActivity {

    /**
     * Null until onCreate runs; after that it holds the most recently created ModuleCommon, and
     * ModuleTestBase resets it between tests.
     */
    public static Activity _context;

    public static Context getActivityContext() {
        return _context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the initialize calls below, because the CommonModuleUtils helpers
        // dereference _context and throw NullPointerException while it is unset.
        _context = this;

        new ModuleConfigurationStorage().initialize();
        ModuleAnalytics.initialize();
        ModuleFacebook.initialize();
        ModuleLocalNotification.initialize();
        new ModuleInstallationDetection().initialize();
        new ModuleXPlatformShare().initialize();
        PushNotificationManagerAndroid.innitialiseSDK();
        EngageManagerAndroid.initializeReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        InAppPurchaseHandler.start();
        ModuleAnalytics.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        InAppPurchaseHandler.resume();
        ModuleFacebook.onResume();
        DDNANotificationsManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        InAppPurchaseHandler.pause();
        ModuleAnalytics.pause();
        ModuleFacebook.onPause();
        DDNANotificationsManager.onPause();
    }

    @Override
    protected void onDestroy() {
        // These hooks run while the activity is still alive; the analytics test checks that
        // destroying the activity leaves DeltaDNA stopped.
        InAppPurchaseHandler.destroy();
        ModuleAnalytics.stop();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result goes to both modules whatever its requestCode.
        ModuleFacebook.onActivityResult(requestCode, resultCode, data);
        ModuleXPlatformShare.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        ModuleAnalytics.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ModuleAnalytics.onLowMemory();
    }
}
