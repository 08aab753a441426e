/*
 * Wraps the Google Mobile Ads SDK as an ad network with one interstitial and one banner, and
 * reports load, failure, open and close events through the base class notify methods. The
 * constructor reads the device ID and fetches the host frame layout, then creates both ads and
 * starts loading them. Each create method attaches a listener that keeps a loaded flag, and the
 * availability checks combine that flag with a null check. Show and hide requests run on the UI
 * thread, and the lifecycle methods forward pause, resume and destroy to the banner view.
 */
package com.obvara.ads;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.obvara.common.LogWrapper;
import com.obvara.common.ModuleCommon;
import com.obvara.configurationstorage.ModuleConfigurationStorage;

public class AdMobSetup extends IAdNetwork
{
	// Constants
	public final static String 	NETWORK_NAME              		= "AdMob";

	private final String 				TAG 						= AdMobSetup.class.getSimpleName();
	/**
	 * Field initializers run after the super constructor returns, so both unit IDs are set before
	 * the constructor body builds the ads.
	 */
	private final String 				mAdMobInterstitialAdUnitId  = ModuleConfigurationStorage.getValueForKey("ADMOB_INTERSTITIAL_ADUNIT_ID");
	private final String 				mAdMobBannerAdUnitId 	  	= ModuleConfigurationStorage.getValueForKey("ADMOB_BANNER_ADUNIT_ID");

	private String 						mThisDeviceId 				= "";

	private AdView 						mBannerView               	= null;
	/**
	 * Only the banner listener's onAdLoaded sets this, and nothing in this class resets it.
	 */
	private boolean 					mIsBannerAdLoaded   		= false;

	private InterstitialAd 				mInterstitialAd     		= null;
	/**
	 * Set when the interstitial loads and cleared on close or load failure, so it tracks the
	 * current mInterstitialAd.
	 */
	private boolean 					mIsInterstitialLoaded   	= false;

	/**
	 * createAndLoadBannerAd adds its view to this layout, so the constructor must fetch it before
	 * building the banner.
	 */
	private FrameLayout 				mCocos2dFrameLayout 		= null;

	// Constructor
	public AdMobSetup (Activity pActivity, Listener pListener)
	{
		super(pActivity, pListener, NETWORK_NAME);

		LogWrapper.d(TAG, "AdMob::init");
		// Read the device's Android ID
		mThisDeviceId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Get AdLayout
		mCocos2dFrameLayout = ModuleCommon.getCocos2dxFrameLayout();

		// Initialize Interstitial ad
		mInterstitialAd = createAndLoadInterstitialAd();

		// Initialize Banner ad
		mBannerView = createAndLoadBannerAd();
	}

	/**
	 * Each load gets a fresh request with default settings.
	 */
	private AdRequest createAdRequest ()
    {
        return new AdRequest.Builder().build();
    }

	// Create and load Interstitial Ad
	private InterstitialAd createAndLoadInterstitialAd ()
	{
		// Every call builds a new InterstitialAd rather than reusing one; onAdClosed stores the
		// new instance in mInterstitialAd.
		InterstitialAd interstitialAd = new InterstitialAd(mActivity);
		interstitialAd.setAdUnitId(mAdMobInterstitialAdUnitId);
		interstitialAd.setAdListener(new AdListener()
		{
			@Override
			public void onAdClosed()
			{
				// The flag is cleared before the replacement starts loading, so
				// isInterstitialAdAvailable stays false until the new ad's onAdLoaded fires.
				mIsInterstitialLoaded = false;
				mInterstitialAd = createAndLoadInterstitialAd();
				notifyListener_OnAdClosed(AdType.INTERSTITIAL, true);
			}
			
			@Override
			public void onAdLoaded()
			{
				LogWrapper.e(TAG, "AdMob Interstitial Ad LOADED!");
				mIsInterstitialLoaded = true;
				// No ad type is passed, so the listener cannot tell an interstitial load from a
				// banner load.
				notifyListener_OnAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				LogWrapper.e(TAG, "AdMob Interstitial Ad FAILED TO LOAD");
				mIsInterstitialLoaded = false;
				notifyListener_OnAdFailed(AdType.INTERSTITIAL, AdFailEvent.LOAD);
			}

			@Override
			public void onAdOpened()
			{
				LogWrapper.e(TAG, "AdMob Interstitial Ad OPENED");
				notifyListener_OnAdStarted(AdType.INTERSTITIAL);
			}
		});


		AdRequest adRequest = createAdRequest();
		interstitialAd.loadAd(adRequest);

		return interstitialAd;
	}

	@Override
	public final Size getBannerSize()
	{
		// Before layout has run, getWidth and getHeight can still be 0 even when a banner is
		// loaded.
		if (isBannerAdAvailable())
		{
			return new Size(mBannerView.getWidth(), mBannerView.getHeight());
		}
		else
		{
			return new Size(0.0f, 0.0f);
		}
	}

	// Create and load Banner Ad
	private AdView createAndLoadBannerAd ()
	{
		AdView bannerView = new AdView(mActivity);
		bannerView.setAdSize(AdSize.SMART_BANNER);
		bannerView.setAdUnitId(mAdMobBannerAdUnitId);
		bannerView.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				LogWrapper.i(TAG, "AdMob banner Ad LOADED!");
				mIsBannerAdLoaded = true;
                notifyListener_OnAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				LogWrapper.e(TAG, "AdMob banner Ad FAILED TO LOAD!");
				notifyListener_OnAdFailed(AdType.BANNER, AdFailEvent.LOAD);
			}
		});

		// The banner sits in its own RelativeLayout so that the positioning rules apply inside it.
		RelativeLayout adViewLayout = new RelativeLayout (mActivity);
		RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		adViewLayout.addView(bannerView, adViewParams);

		mCocos2dFrameLayout.addView(adViewLayout);
		// The banner starts invisible but still loads; it appears only after showBannerAd.
		bannerView.setVisibility(View.INVISIBLE);

		// Request an new Ad
		AdRequest adRequest = createAdRequest();
		bannerView.loadAd(adRequest);

		return bannerView;
	}

	@Override
	public void showInterstitialAd()
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A not-ready interstitial is reported as a PLAY failure, and no reload is started
				// here.
				if (isInterstitialAdAvailable())
				{
					LogWrapper.i(TAG, "Showing AdMob Interstitial");
					mInterstitialAd.show();
				}
				else
				{
					notifyListener_OnAdFailed(AdType.INTERSTITIAL, AdFailEvent.PLAY);
				}
			};

		});

	}

	@Override
	public void showBannerAd()
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// If no banner has loaded, this does nothing and sends no failure event.
				if (isBannerAdAvailable())
				{
					LogWrapper.i(TAG, "Showing AdMob banner");

					mBannerView.setVisibility(View.VISIBLE);
					mBannerView.resume();

					// These calls make the host re-measure and redraw now that the banner is
					// visible.
					mCocos2dFrameLayout.requestLayout();
					mCocos2dFrameLayout.invalidate();
				}
			};
		});

	}

	@Override
	public void hideBannerAd()
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mBannerView != null)
				{
					LogWrapper.i(TAG, "Hiding AdMob banner");
					// GONE removes the banner from layout, unlike the INVISIBLE state set at
					// creation.
					mBannerView.setVisibility(View.GONE);
					mBannerView.pause();
				}
			};

		});
	}

	@Override
	public boolean isInterstitialAdAvailable()
	{
		return mInterstitialAd != null && mIsInterstitialLoaded;
	}

	@Override
	public boolean isBannerAdAvailable()
	{
		return mBannerView != null && mIsBannerAdLoaded;
	}

	@Override
	public void onPause()
	{
		if (mBannerView != null)
		{
			mBannerView.pause();
		}
	}

	@Override
	public void onResume()
	{
		// This resumes the banner even while it is hidden.
		if (mBannerView != null)
		{
			mBannerView.resume();
		}
	}

	@Override
	public void onDestroy()
	{
		if (mBannerView != null)
		{
			// The banner is destroyed before the base class cleanup runs.
			mBannerView.destroy();
		}

		super.onDestroy();
	}
}
