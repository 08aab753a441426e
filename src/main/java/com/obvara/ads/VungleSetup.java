/*
 * Connects the Vungle SDK as an IAdNetwork that offers rewarded video from one configured
 * placement. The constructor initializes VunglePub with the app id and a one-element placement
 * array, and attaches the event listener only once initialization succeeds. That listener logs ad
 * start and end to ModuleAnalytics and maps playback and availability events to base class
 * notifications. The pause, resume and destroy overrides forward the activity lifecycle to the
 * SDK.
 */
package com.obvara.ads;

import android.app.Activity;

import com.obvara.analytics.ModuleAnalytics;
import com.obvara.common.LogWrapper;
import com.obvara.configurationstorage.ModuleConfigurationStorage;
import com.vungle.publisher.Orientation;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import org.json.JSONException;
import org.json.JSONObject;

public class VungleSetup extends IAdNetwork
{
    public static final String NETWORK_NAME = "Vungle";

    public static final String VUNGLE_APP_ID = "VUNGLE_APP_ID";
    public static final String VUNGLE_PLACEMENT_ID = "VUNGLE_PLACEMENT_ID";

    private final String TAG = VungleSetup.class.getSimpleName();
    /**
     * Set to the most recently constructed object; each construction overwrites it.
     */
    static VungleSetup instance;

    final VunglePub vunglePub = VunglePub.getInstance();

    /**
     * Holds only the one placement read from configuration, and every availability and play call
     * uses element 0.
     */
    private final String[] placement_list;

    public VungleSetup(Activity pActivity, Listener listener)
    {
        super(pActivity, listener, NETWORK_NAME);
        VungleSetup.instance = this;

        // Initializing Vungle's SDK using the configured App ID and placement ID

        final String VungleAppId = ModuleConfigurationStorage.getValueForKey(VUNGLE_APP_ID);
        final String placementId = ModuleConfigurationStorage.getValueForKey(VUNGLE_PLACEMENT_ID);
        placement_list = new String[]{placementId};
        vunglePub.init(pActivity, VungleAppId, placement_list, new VungleInitListener()
        {
            // vungleDefaultListener is a field initializer, and those run before the constructor
            // body, so it is already set when this callback fires; clearAndSetEventListeners
            // replaces any listeners registered earlier.
            @Override
            public void onSuccess()
            {
                // Setting listener.
                vunglePub.clearAndSetEventListeners(vungleDefaultListener);

                vunglePub.getGlobalAdConfig().setOrientation(Orientation.autoRotate);
            }

            @Override
            public void onFailure(Throwable throwable)
            {
                // This Method is Called when Vungle initialization is Failed.
            }

        });
    }

    @Override
    public void showVideoAd()
    {
        // Playability is asked of the SDK on each call rather than cached, so a miss becomes a
        // PLAY failure instead of a playAd call.
        if (vunglePub.isAdPlayable(placement_list[0]))
        {
            vunglePub.playAd(placement_list[0], null);
        }
        else
        {
            notifyListener_OnAdFailed(AdType.VIDEO, AdFailEvent.PLAY);
        }
    }

    @Override
    public boolean isVideoAdAvailable()
    {
        return vunglePub.isAdPlayable(placement_list[0]);
    }

    private final VungleAdEventListener vungleDefaultListener = new VungleAdEventListener()
    {
        @Override
        public void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked)
        {
            // Builds a plain text log line, for example "VungleNetwork::onAdEnd
            // Success:trueClicked:false".
            String logMessage = "VungleNetwork::onAdEnd Success:" + wasSuccessfulView + "Clicked:" + wasCallToActionClicked;
            try
            {
                JSONObject obj = new JSONObject();
                obj.put("message", logMessage);
                ModuleAnalytics.postCrashlyticsCustomLog(obj);
            }
            catch (JSONException e)
            {
                // A JSON failure only prints its stack trace, so the close notification below
                // still goes out.
                e.printStackTrace();
            }
            // Only a full view grants the reward; clicking the call to action does not affect it.
            notifyListener_OnAdClosed(AdType.VIDEO, wasSuccessfulView);
        }

        @Override
        public void onAdStart(String placementReferenceId)
        {
            try
            {
                JSONObject obj = new JSONObject();
                obj.put("message", "VungleNetwork::onAdStart");
                ModuleAnalytics.postCrashlyticsCustomLog(obj);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            notifyListener_OnAdStarted(AdType.VIDEO);
        }

        @Override
        public void onUnableToPlayAd(String placementReferenceId, String reason)
        {
            notifyListener_OnAdFailed(AdType.VIDEO, AdFailEvent.PLAY);
        }

        @Override
        public void onAdAvailabilityUpdate(String placementReferenceId, boolean isAdPlayable)
        {
            // Availability updates go both ways: true sends loaded, and false sends a VIDEO LOAD
            // failure.
            if (isAdPlayable)
            {
                LogWrapper.d(TAG, "onAdPlayableChanged(true)");
                notifyListener_OnAdLoaded();
            }
            else
            {
                notifyListener_OnAdFailed(AdType.VIDEO, AdFailEvent.LOAD);
            }
        }
    };


    /*  Lifecycle  */

    @Override
    public void onPause()
    {
        super.onPause();
        // The SDK is paused after the base class handling, in the same order as onResume.
        vunglePub.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        vunglePub.onResume();
    }

    @Override
    public void onDestroy()
    {
        // The listener is removed first, so SDK events stop being delivered to it before the base
        // teardown runs.
        vunglePub.removeEventListeners(vungleDefaultListener);
        super.onDestroy();
    }
}
