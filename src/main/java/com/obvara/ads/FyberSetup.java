/*
 * Wraps the Fyber SDK as an IAdNetwork offering interstitial, rewarded video and offer wall ads.
 * The constructor starts the SDK with keys from configuration storage, then builds one ad object
 * per format, attaches the shared mAdsListener to each and pre-caches it. mAdsListener turns ad
 * callbacks into the base class notifyListener_* calls, and turns offer wall rewards into a JSON
 * message. Each show method plays only when its availability check passes and otherwise reports a
 * PLAY failure, while onActivityResult routes returned activity results to the ad object that owns
 * the request code.
 */
package com.obvara.ads;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import com.fyber.Fyber;
import com.fyber.requesters.RequestError;
import com.obvara.ads.FyberAds.FyberAd;
import com.obvara.ads.FyberAds.InterstitialAd;
import com.obvara.ads.FyberAds.OfferwallAd;
import com.obvara.ads.FyberAds.RewardedVideoAd;
import com.obvara.common.CommonModuleUtils;
import com.obvara.common.LogWrapper;
import com.obvara.common.ModuleCommon;
import com.obvara.configurationstorage.ModuleConfigurationStorage;

import java.util.HashMap;

import org.json.JSONObject;

public class FyberSetup extends IAdNetwork
{
    private final String    TAG = FyberSetup.class.getSimpleName();

    public static final String NETWORK_NAME = "Fyber";
    private InterstitialAd      mInterstitialAd = null;
    private OfferwallAd         mOfferWallAd = null;
    private FrameLayout         mCocos2dFrameLayout = null;
    private RewardedVideoAd     mVideoAd = null;

    /**
     * Shared by all three ad objects; the adType argument tells the listener which format raised
     * the callback.
     */
    FyberAd.IFyberAdListener mAdsListener = new FyberAd.IFyberAdListener()
    {
        // The loaded notification carries no ad type, so a ready interstitial, video or offer wall
        // all produce the same call.
        public void onAdAvailable(FyberAd fragment, AdType adType)
        {
            notifyListener_OnAdLoaded();
        }


        public void onAdNotAvailable(FyberAd fragment, AdType adType)
        {
            notifyListener_OnAdFailed(adType, AdFailEvent.LOAD);
        }

        // A request error is reported as the same LOAD failure as a missing ad, so the
        // notification alone cannot tell them apart.
        public void onRequestError(FyberAd fragment, AdType adType, RequestError requestError)
        {
            notifyListener_OnAdFailed(adType, AdFailEvent.LOAD);
        }

        // giveReward is passed straight through as the reward flag of the close notification.
        public void onAdFinished(FyberAd ad, AdType adType, boolean giveReward)
        {
            notifyListener_OnAdClosed(adType, giveReward);
        }

        public void onAdStarted(AdType adType)
        {
            notifyListener_OnAdStarted(adType);
        }

        // Callback to get Offerwall rewards.
        public void onOfferWallReward(double rewardAmount)
        {
            // The amount is wrapped as a one-key map, so 25.0 becomes the JSON object
            // {"reward":25.0} that is sent on.
            HashMap<String, Double> array = new HashMap<>();
            array.put("reward", rewardAmount);

            final JSONObject jsonObject = new JSONObject(array);
            sendOfferWallRewardReceivedMessage(jsonObject);
        }
    };


    public FyberSetup(Activity pActivity, Listener listener)
    {
        super(pActivity, listener, NETWORK_NAME);

        // Get the application and security tokens from the configuration storage
        final String appId = ModuleConfigurationStorage.getValueForKey("FYBER_APP_ID");
        // Both keys are read before the SDK is started, because Fyber.with and withSecurityToken
        // consume them.
        final String securityToken = ModuleConfigurationStorage.getValueForKey("FYBER_APP_KEY");

        // Start the SDK
        Fyber.with(appId, pActivity)
                .withSecurityToken(securityToken)
                .start()
                // Don't let the SDK show its own reward notification
                .notifyUserOnReward(false);

        LogWrapper.i(TAG, String.format("init(appId=%s)", appId));
        mCocos2dFrameLayout = ModuleCommon.getCocos2dxFrameLayout();

        // Interstitial
        mInterstitialAd = new InterstitialAd(pActivity);
        // The listener is attached before preCache so that any callback raised while caching
        // already has a listener to receive it.
        mInterstitialAd.setListener(mAdsListener);
        mInterstitialAd.preCache();

        // Offer Wall
        mOfferWallAd = new OfferwallAd(pActivity);
        mOfferWallAd.setListener(mAdsListener);
        mOfferWallAd.preCache();
        // Asks for rewards still owed from earlier offer wall sessions; they arrive through
        // onOfferWallReward.
        mOfferWallAd.requestPendingRewards();

        // Video
        mVideoAd = new RewardedVideoAd(pActivity);
        mVideoAd.setListener(mAdsListener);
        mVideoAd.preCache();
    }

    /********** Video **********/

    @Override
    public boolean isVideoAdAvailable()
    {
        // Both checks must pass, so a null ad object counts as unavailable rather than throwing.
        return (mVideoAd != null && mVideoAd.isAdAvailable());
    }

    @Override
    public void showVideoAd()
    {
        // Availability is checked again here, so a caller that skips isVideoAdAvailable gets a
        // PLAY failure instead of a show call on an uncached ad.
        if (isVideoAdAvailable())
        {
            mVideoAd.showAd();
        }
        else
        {
            notifyListener_OnAdFailed(AdType.VIDEO, AdFailEvent.PLAY);
        }
    }


    /********** Interstitial **********/

    @Override
    public boolean isInterstitialAdAvailable()
    {
        return (mInterstitialAd != null && mInterstitialAd.isAdAvailable());
    }

    @Override
    public void showInterstitialAd()
    {
        if (isInterstitialAdAvailable())
        {
            mInterstitialAd.showAd();
        }
        else
        {
            notifyListener_OnAdFailed(AdType.INTERSTITIAL, AdFailEvent.PLAY);
        }
    }

    /********** Offer Wall **********/

    @Override
    public boolean isOfferWallAvailable()
    {
        // Unlike the other formats, the offer wall also requires an internet connection, so it
        // reports unavailable while offline even when an ad is cached.
        return (CommonModuleUtils.isConnectedToInternet() && mOfferWallAd != null && mOfferWallAd.isAdAvailable());
    }

    @Override
    public void showOfferWall()
    {
        if (isOfferWallAvailable())
        {
            mOfferWallAd.showAd();
        }
        else
        {
            notifyListener_OnAdFailed(AdType.OFFER_WALL, AdFailEvent.PLAY);
        }
    }

    /********** IAdNetwork overrides **********/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        LogWrapper.i(TAG, String.format("onActivityResult(%d, %d)", requestCode, resultCode));

        // Only the first matching branch runs, and results with any other request code are logged
        // and otherwise ignored.
        if (mInterstitialAd != null && requestCode == FyberAd.INTERSTITIAL_REQUEST_CODE)
        {
            mInterstitialAd.onActivityResult(requestCode, resultCode, data);
        }
        else if (mVideoAd != null && requestCode == FyberAd.REWARDED_VIDEO_REQUEST_CODE)
        {
            mVideoAd.onActivityResult(requestCode, resultCode, data);
        }
        else if (mOfferWallAd != null && requestCode == FyberAd.OFFERWALL_REQUEST_CODE)
        {
            mOfferWallAd.onActivityResult(requestCode, resultCode, data);
        }
   }
}
