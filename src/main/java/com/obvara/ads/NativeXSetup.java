/*
 * Connects the NativeX monetization SDK as an IAdNetwork, using the Game_Launch placement as the
 * interstitial and the Store_Open placement as the offer wall. A session is created on every
 * onResume; when createSessionCompleted reports success, it enables showing, fetches both
 * placements and redeems pending rewards. onEvent receives every ad event and maps it to base
 * class notifications by placement name. It uses the in-progress flags set by the show methods to
 * tell a playback error from a load error. Redeemed rewards are summed and forwarded as a JSON
 * message.
 */
package com.obvara.ads;

import android.app.Activity;

import com.obvara.common.LogWrapper;
import com.obvara.configurationstorage.ModuleConfigurationStorage;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.business.reward.Reward;
import com.nativex.monetization.communication.RedeemRewardData;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.RewardListener;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;

import java.util.HashMap;

import org.json.JSONObject;

public class NativeXSetup extends IAdNetwork implements OnAdEventV2, SessionListener, RewardListener
{
    public static final String NETWORK_NAME = "NativeX";

    private final String    TAG = NativeXSetup.class.getSimpleName();
    /**
     * Gates every show and availability check; it stays false until a session succeeds and drops
     * back to false when a session fails.
     */
    private boolean         m_canShowAds = false;
    /**
     * Set by VIDEO_COMPLETED and cleared at each showInterstitialAd, so it decides whether the
     * next interstitial dismissal grants a reward.
     */
    private boolean         m_videoCompleted = false;
    /**
     * These two flags mark which format is on screen, so an ERROR event, which names no format of
     * its own, can be attributed.
     */
    private boolean         m_offerWallInProgress = false;
    private boolean         m_interstitialInProgress = false;

    /**
     * Read once as a field initializer, which runs after the super constructor and before the
     * constructor body.
     */
    private final String    nativeXId = ModuleConfigurationStorage.getValueForKey("NATIVEX_APP_ID");

    public NativeXSetup(Activity pActivity, Listener listener)
    {
        super(pActivity, listener, NETWORK_NAME);
    }

    public void startSession()
    {
        LogWrapper.d(TAG, String.format("startSession called (%s)", nativeXId));
        // Registers this object as the session listener, so the result comes back through
        // createSessionCompleted.
        MonetizationManager.createSession(mActivity.getApplicationContext(), nativeXId, this);
        MonetizationManager.setRewardListener(this);
    }

    /**
     * Called when rewards are redeemed.
     *
     * @param rewardData Object with information about the reward
     */
    public void onRedeem(RedeemRewardData rewardData)
    {
        LogWrapper.d(TAG, "onRedeem");
        int totalRewardAmount = 0;
        // The loop sums every reward item, whatever its name or id.
        for (Reward reward : rewardData.getRewards())
        {
            LogWrapper.d(TAG, String.format("Reward: %s\nrewardId: %s\namount: %s", reward.getRewardName(),
                    reward.getRewardId(), Double.toString(reward.getAmount())));
            // The int += double compound assignment casts each running sum to int, so amounts 1.7
            // then 2.6 give 1 and then 3.
            totalRewardAmount += reward.getAmount();
        }

        HashMap<String, Integer> array = new HashMap<>();
        // Sent under a single key, so a total of 3 becomes {"reward":3}.
        array.put("reward", totalRewardAmount);

        final JSONObject jsonObject = new JSONObject(array);
        sendOfferWallRewardReceivedMessage(jsonObject);
    }

    /**
     * Called when session creation completes.
     * @param success Whether session was created successfully
     * @param offerWallEnabled Whether OfferWall is enabled/disabled
     * @param message Info/errors
     */
    @Override
    public void createSessionCompleted(boolean success, boolean offerWallEnabled, String message)
    {
        LogWrapper.d(TAG, String.format("createSessionCompleted(message=%s, isOfferWallEnabled=%b)", message, offerWallEnabled));

        if (success)
        {
            // Showing is enabled before the fetches, so a FETCHED event handled afterwards already
            // finds it allowed; redeemRewards then claims owed rewards, which arrive through
            // onRedeem.
            m_canShowAds = true;
            // Fetch Game Launch ad if it exists
            MonetizationManager.fetchAd(mActivity, NativeXAdPlacement.Game_Launch, this);
            // Fetch Store Open ad if it exists
            MonetizationManager.fetchAd(mActivity, NativeXAdPlacement.Store_Open, this);
            // Redeem any rewards
            MonetizationManager.redeemRewards();
        }
        else
        {
            m_canShowAds = false;
        }
    }

    @Override
    public void onEvent(AdEvent event, AdInfo adInfo, String message)
    {
        LogWrapper.d(TAG, String.format("onEvent(event=%s, message=%s)", event.toString(), message));
        switch (event)
        {
            // The placement is not inspected here, so either placement becoming ready produces the
            // same untyped loaded notification.
            case FETCHED: // Ad is ready.
                notifyListener_OnAdLoaded();
                break;
            case DISMISSED:
            {
                // Placement names are compared as text, ignoring case; "Store Open" means the
                // offer wall, and every other placement is treated as the interstitial.
                if (adInfo.getPlacement().equalsIgnoreCase("Store Open"))
                {
                    m_offerWallInProgress = false;
                    // An offer wall close always reports a reward, while an interstitial close
                    // passes m_videoCompleted.
                    notifyListener_OnAdClosed(AdType.OFFER_WALL, true);
                }
                else
                {
                    m_interstitialInProgress = false;
                    notifyListener_OnAdClosed(AdType.INTERSTITIAL, m_videoCompleted);
                }
                // The dismissed placement is fetched again right away so the next show has an ad
                // ready.
                MonetizationManager.fetchAd(mActivity, adInfo.getPlacement(), this);
            }
            break;
            case EXPIRED:
                if (adInfo.getPlacement().equalsIgnoreCase("Store Open"))
                {
                    notifyListener_OnAdFailed(AdType.OFFER_WALL, AdFailEvent.LOAD);
                }
                else
                {
                    notifyListener_OnAdFailed(AdType.INTERSTITIAL, AdFailEvent.LOAD);
                }
                break;
            case NO_AD:
                if (adInfo.getPlacement().equalsIgnoreCase("Store Open"))
                {
                    notifyListener_OnAdFailed(AdType.OFFER_WALL, AdFailEvent.LOAD);
                }
                else
                {
                    notifyListener_OnAdFailed(AdType.INTERSTITIAL, AdFailEvent.LOAD);
                }
                break;
            case BEFORE_DISPLAY:
            {
                if (adInfo.getPlacement().equalsIgnoreCase("Store Open"))
                {
                    notifyListener_OnAdStarted(AdType.OFFER_WALL);
                }
                else
                {
                    notifyListener_OnAdStarted(AdType.INTERSTITIAL);
                }
            }
            break;
            // Leaving the app clears the in-progress flag without any notification, so a later
            // ERROR is no longer counted as a PLAY failure.
            case USER_NAVIGATES_OUT_OF_APP:
                if (adInfo.getPlacement().equalsIgnoreCase("Store Open"))
                {
                    m_offerWallInProgress = false;
                }
                else
                {
                    m_interstitialInProgress = false;
                }
                break;
            case VIDEO_COMPLETED:
                m_videoCompleted = true;
                break;
            case ERROR:
            {
                // A Store Open error counts as an offer wall PLAY failure only while the offer
                // wall is showing; otherwise it falls to the interstitial branches, so a Store
                // Open error while nothing is showing is reported as an interstitial LOAD failure.
                if (adInfo.getPlacement().equalsIgnoreCase("Store Open") && m_offerWallInProgress)
                {
                    m_offerWallInProgress = false;
                    notifyListener_OnAdFailed(AdType.OFFER_WALL, AdFailEvent.PLAY);
                }
                else if (m_interstitialInProgress) // Because ERROR event occurs on INTERSTITIAL and OFFER_WALL
                {
                    m_interstitialInProgress = false;
                    notifyListener_OnAdFailed(AdType.INTERSTITIAL, AdFailEvent.PLAY);
                }
                else
                {
                    notifyListener_OnAdFailed(AdType.INTERSTITIAL, AdFailEvent.LOAD);
                }
            }
            break;
        }
    }

    @Override
    public void showInterstitialAd()
    {
        // Both flags are reset first, so a reward or in-progress state left by an earlier show,
        // for example one whose dismissal never arrived, cannot leak into this one.
        m_videoCompleted = false;
        m_interstitialInProgress = false;
        if (MonetizationManager.isAdReady(NativeXAdPlacement.Game_Launch) && m_canShowAds)
        {
            // The flag is raised before showReadyAd so that events fired during display find it
            // set.
            m_interstitialInProgress = true;
            MonetizationManager.showReadyAd(mActivity, NativeXAdPlacement.Game_Launch, this);
        }
        else
        {
            notifyListener_OnAdFailed(AdType.INTERSTITIAL, AdFailEvent.PLAY);
        }
    }

    @Override
    public void showOfferWall()
    {
        m_offerWallInProgress = false;
        if (MonetizationManager.isAdReady(NativeXAdPlacement.Store_Open) && m_canShowAds)
        {
            m_offerWallInProgress = true;
            MonetizationManager.showReadyAd(mActivity, NativeXAdPlacement.Store_Open, this);
        }
        else
        {
            notifyListener_OnAdFailed(AdType.OFFER_WALL, AdFailEvent.PLAY);
        }
    }

    @Override
    public boolean isInterstitialAdAvailable()
    {
        // Requires both a ready Game_Launch ad and a successful session.
        return MonetizationManager.isAdReady(NativeXAdPlacement.Game_Launch) && m_canShowAds;
    }

    @Override
    public boolean isOfferWallAvailable()
    {
        return MonetizationManager.isAdReady(NativeXAdPlacement.Store_Open) && m_canShowAds;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A new session is created on every resume, not only the first, and this also registers
        // the reward listener again.
        startSession();
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }
}
