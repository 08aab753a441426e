package com.obvara.ads;

import android.app.Activity;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.obvara.common.CommonModuleUtils;
import com.obvara.common.LogWrapper;
import com.obvara.configurationstorage.ModuleConfigurationStorage;

/**
 * Video-only network that keeps one cached interstitial for the configured zone and requests a new
 * one whenever it is missing or expired.
 */
public class AdColonySetup extends IAdNetwork
{
	public final static String 	NETWORK_NAME = "AdColony";

	private final String TAG = AdColonySetup.class.getSimpleName();
	private AdColonyInterstitial 		mVideoAd = null;

	private AdColonyInterstitialListener mListener;
	private AdColonyAdOptions ad_options;

	/**
	 * Field initializers run after the super call but before the constructor body, so configure
	 * below already sees both IDs.
	 */
	private final String mZoneId 			= ModuleConfigurationStorage.getValueForKey("ADCOLONY_ZONE_ID");
	private final String mAppId 			= ModuleConfigurationStorage.getValueForKey("ADCOLONY_APP_ID");

	// Constructor
	public AdColonySetup(Activity pActivity, Listener pListener)
	{
		super(pActivity, pListener, NETWORK_NAME);

		LogWrapper.d(TAG, "AdColonySetup");
		AdColony.configure(pActivity, mAppId, mZoneId);

		ad_options = new AdColonyAdOptions()
			.enableConfirmationDialog( true )
			.enableResultsDialog( true );

		// Rewards are only logged; onClosed always reports completion as true whatever the reward
		// outcome.
		AdColony.setRewardListener(new AdColonyRewardListener()
		{
			@Override
			public void onReward(AdColonyReward reward)
			{
				LogWrapper.d(TAG, "onReward");
			}
		});

		// Must be assigned before the first requestInterstitial call, which passes this listener.
		mListener = new AdColonyInterstitialListener()
		{
			// AdColony uses AdManager-like callbacks to determine when pre-cached advertisements are
			// available and ready to be shown. These callbacks are provided with interstitial
			// objects which you can use to get information about the video being submitted.
			@Override
			public void onRequestFilled(AdColonyInterstitial ad)
			{
			// Ad passed back in request filled callback, ad can now be shown
				mVideoAd = ad;
				notifyListener_OnAdLoaded();
				LogWrapper.d(TAG, "AdColonyRequestFilled");
			}

			@Override
			public void onRequestNotFilled(AdColonyZone zone)
			{
				// Ad request was not filled
				notifyListener_OnAdFailed(AdType.VIDEO, AdFailEvent.LOAD);
				LogWrapper.d(TAG, "onRequestNotFilled");
			}

			@Override
			public void onOpened(AdColonyInterstitial ad)
			{
				// Ad opened
				notifyListener_OnAdStarted(AdType.VIDEO);
				LogWrapper.d(TAG, "onOpened");
			}

			@Override
			public void onExpiring(AdColonyInterstitial ad)
			{
				// Request a new ad if ad is expiring
				notifyListener_OnAdFailed(AdType.VIDEO, AdFailEvent.LOAD);
				// The expiring ad is reported as a load failure first, then a replacement is
				// requested with the same zone and options.
				AdColony.requestInterstitial(mZoneId, mListener, ad_options);
				LogWrapper.d(TAG, "onExpiring");
			}
			
			@Override
			public void onClosed(AdColonyInterstitial ad)
			{
				notifyListener_OnAdClosed(AdType.VIDEO, true);
			};
		};

		// Request the first ad
		AdColony.requestInterstitial(mZoneId, mListener, ad_options);
	}

	@Override
	public void onResume()
	{
		// If interstitial object is null or expired
		// request a new interstitial
		if (mVideoAd == null || mVideoAd.isExpired())
		{
			AdColony.requestInterstitial(mZoneId, mListener, ad_options);
		}
	}

	@Override
	public void showVideoAd()
	{
		// With no usable ad, a PLAY failure is reported and a new request is started so a later
		// call can succeed.
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mVideoAd != null && mVideoAd.isExpired() == false)
				{
					mVideoAd.show();
				}
				else
				{
					notifyListener_OnAdFailed(AdType.VIDEO, AdFailEvent.PLAY);
					AdColony.requestInterstitial(mZoneId, mListener, ad_options);
				}
			}
		});
	}

	@Override
	public boolean isVideoAdAvailable()
	{
		// Connectivity is checked first, so an offline device reports no video even with an ad
		// cached.
		return CommonModuleUtils.isConnectedToInternet() && mVideoAd != null && mVideoAd.isExpired() == false;
	}
}
