/*
 * Connects Unity Ads as an IAdNetwork that offers only rewarded video. The constructor initializes
 * the SDK with the configured game id and a listener that maps readiness, start, finish and error
 * callbacks to base class notifications. The show method plays only when the SDK reports it is
 * ready.
 */
package com.obvara.ads;

import android.app.Activity;

import com.obvara.common.LogWrapper;
import com.obvara.common.ModuleCommon;
import com.obvara.configurationstorage.ModuleConfigurationStorage;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class UnityAdsSetup extends IAdNetwork
{
    private final String    TAG = getClass().getSimpleName();

    public static final String NETWORK_NAME = "UnityAds";

    public UnityAdsSetup(Activity pActivity, Listener listener)
    {
        super(pActivity, listener, NETWORK_NAME);

        final String gameId = ModuleConfigurationStorage.getValueForKey("UNITYADS_GAME_ID");
        UnityAds.initialize (pActivity, gameId, new IUnityAdsListener()
                {
                    // The placement id is ignored, so readiness of any placement produces one
                    // untyped loaded notification.
                    @Override
                    public void onUnityAdsReady(String s)
                    {
                        notifyListener_OnAdLoaded();
                    }

                    @Override
                    public void onUnityAdsStart(String s)
                    {
                        notifyListener_OnAdStarted(AdType.VIDEO);
                    }

                    @Override
                    public void onUnityAdsFinish(String s, UnityAds.FinishState finishState)
                    {
                        // COMPLETED closes with a reward, SKIPPED closes without one and ERROR is
                        // a PLAY failure; any other finish state sends nothing.
                        if (finishState == UnityAds.FinishState.COMPLETED)
                        {
                            notifyListener_OnAdClosed(AdType.VIDEO, true);
                        }
                        else if (finishState == UnityAds.FinishState.ERROR)
                        {
                            notifyListener_OnAdFailed(AdType.VIDEO, AdFailEvent.PLAY);
                        }
                        else if (finishState == UnityAds.FinishState.SKIPPED)
                        {
                            notifyListener_OnAdClosed(AdType.VIDEO, false);
                        }
                    }

                    @Override
                    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s)
                    {
                        LogWrapper.d(TAG, String.format("onUnityAdsError(%s), %s", unityAdsError.toString(), s));
                        // Every SDK error is reported as a VIDEO LOAD failure, whatever its kind.
                        notifyListener_OnAdFailed(AdType.VIDEO, AdFailEvent.LOAD);
                    }
                }
        );
    }


    /********** Video **********/

    @Override
    public boolean isVideoAdAvailable()
    {
        // Uses the SDK's default placement, matching the show call below, which names no
        // placement.
        return UnityAds.isReady();
    }

    @Override
    public void showVideoAd()
    {
        if (isVideoAdAvailable())
        {
            // Shows through ModuleCommon.activity rather than the activity passed to the
            // constructor.
            UnityAds.show(ModuleCommon.activity);
        }
        else
        {
            notifyListener_OnAdFailed(AdType.VIDEO, AdFailEvent.PLAY);
            LogWrapper.e(TAG, "Failed to play VideoAd. Not available. Shouldn't be called!!");
        }
    }
}
