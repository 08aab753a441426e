package com.obvara.ads;

import android.app.Activity;

import com.chartboost.sdk.CBLocation;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.obvara.common.LogWrapper;
import com.obvara.common.ModuleCommon;
import com.obvara.configurationstorage.ModuleConfigurationStorage;

import java.lang.ref.WeakReference;

/**
 * Interstitials and rewarded videos at the default location. The SDK starts asynchronously on the
 * UI thread, and m_isSDKInitialized gates requests, display and lifecycle forwarding until
 * didInitialize runs.
 */
public class ChartboostSetup extends IAdNetwork
{
	public final static String 	NETWORK_NAME = "Chartboost";

	private final String TAG = ChartboostSetup.class.getSimpleName();
	private boolean m_isSDKInitialized = false;
	/**
	 * Reset by each showVideoAd, set by didCompleteRewardedVideo and reported on dismiss.
	 */
	private boolean m_videoAdCompleted = false;
	
	private ChartboostDelegate delegate = new ChartboostDelegate()
	{
		// Called after the Chartboost SDK has initialized
		@Override
		public void didInitialize()
		{
			LogWrapper.d(TAG, "didInitialize");
			m_isSDKInitialized = true;
			// Auto-caching lets the SDK refill the caches after use; the two calls below start the
			// first loads.
			Chartboost.setAutoCacheAds(true);
			Chartboost.cacheInterstitial(CBLocation.LOCATION_DEFAULT);
			Chartboost.cacheRewardedVideo(CBLocation.LOCATION_DEFAULT);
		};

		// Called before requesting an interstitial via the Chartboost API server.
		@Override
		public boolean shouldRequestInterstitial(String location)
		{
			LogWrapper.d(TAG, "shouldRequestInterstitial " + m_isSDKInitialized);
			// Returning false before didInitialize blocks requests, so caching effectively begins
			// in didInitialize.
			return m_isSDKInitialized;
		};

		// Called before an interstitial is displayed.
		@Override
		public boolean shouldDisplayInterstitial(String location)
		{
			return m_isSDKInitialized;
		};

		/*
		 * Interstitial Delegate Callbacks (Optional)
		 */
		// Called after an interstitial has been loaded from the Chartboost API
		// servers and cached locally.
		@Override
		public void didCacheInterstitial(String location)
		{
			notifyListener_OnAdLoaded();
			LogWrapper.d(TAG, String.format("didCacheInterstitial(%s)", location));
		};

		// Called after an interstitial has attempted to load from the Chartboost API
		// servers but failed.
		@Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
		{
			notifyListener_OnAdFailed(AdType.INTERSTITIAL, AdFailEvent.LOAD);
			LogWrapper.d(TAG, String.format("didFailToLoadInterstitial(%s, %s)", location, error.toString()));
		};

		// Called after an interstitial has been dismissed.
		@Override
		public void didDismissInterstitial(String location)
		{
			notifyListener_OnAdClosed(AdType.INTERSTITIAL, true);
		};

		// Called after an interstitial has been viewed.
		@Override
		public void didDisplayInterstitial(String location)
		{
			notifyListener_OnAdStarted(AdType.INTERSTITIAL);
		};

		/*
		 * More Apps Delegation Callbacks
		 */
		// Called before requesting the list of "More Apps" from the Chartboost
		// API server.
		@Override
		public boolean shouldRequestMoreApps(String location)
		{
			return m_isSDKInitialized;
		};

		// Called before showing the "More Apps" page from the "More Apps" button.
		@Override
		public boolean shouldDisplayMoreApps(String location)
		{
			return m_isSDKInitialized;
		};

		// Called after the "More Apps" page has attempted to load from the
		// Chartboost API server but failed.
		@Override
		public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {};

		// Called after the "More Apps" page has been loaded from the Chartboost
		// API server and cached locally.
		@Override
		public void didCacheMoreApps(String location) {};

		// Called after the "More Apps" page has been dismissed from the
		// "More Apps" button.
		@Override
		public void didDismissMoreApps(String location) {};

		// Called after the "More Apps" page has been closed.
		@Override
		public void didCloseMoreApps(String location) {};

		// Called after the "More Apps" page has been clicked.
		@Override
		public void didClickMoreApps(String location) {};

		// Called after the "More Apps" page has been viewed.
		@Override
		public void didDisplayMoreApps(String location) {};

		/*
		 * Click Delegate Callbacks
		 */
		@Override
		public void didFailToRecordClick(String uri, CBError.CBClickError error) {};

		/*
		 * Rewarded Video Delegate Callbacks
		 */
		@Override
		public boolean shouldDisplayRewardedVideo(String location)
		{
			// Unlike interstitials, rewarded videos are not gated on initialization.
			return true;  // always show rewarded videos
		};

		// Called after a Rewarded Video has been loaded from the Chartboost API
		// servers and cached locally.
		@Override
		public void didCacheRewardedVideo(String location)
		{
			notifyListener_OnAdLoaded();
			LogWrapper.d(TAG, String.format("didCacheRewardedVideo(%s)", location));
		};

		@Override
		public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error)
		{
			notifyListener_OnAdFailed(AdType.VIDEO, AdFailEvent.LOAD);
			LogWrapper.d(TAG, String.format("didFailToLoadRewardedVideo(%s, %s)", location, error.toString()));
		};

		@Override
		public void didDismissRewardedVideo(String location)
		{
			// True only if a completion callback arrived since the last showVideoAd; otherwise
			// false.
			notifyListener_OnAdClosed(AdType.VIDEO, m_videoAdCompleted);
		};

		@Override
		public void didCloseRewardedVideo(String location) {};

		@Override
		public void didCompleteRewardedVideo(String location, int reward)
		{
			// The reward amount is ignored; only completion is forwarded.
			m_videoAdCompleted = true;
		};

		@Override
		public void didDisplayRewardedVideo(String location) {};

		@Override
		public void willDisplayVideo(String location)
		{
			// The video start is reported here, not from didDisplayRewardedVideo.
			notifyListener_OnAdStarted(AdType.VIDEO);
		};
	};

	// Constructor
	public ChartboostSetup(Activity pActivity, Listener pListener)
	{
		super(pActivity, pListener, NETWORK_NAME);

		// Init
		onCreate(pActivity);
	}

    /**
     * startWithAppId has to come before the SDK lifecycle calls. onStart is forwarded here because
     * onStart() below skips it until didInitialize has run, which would drop the first start.
     */
    public void onCreate(Activity pActivity) 
    {
    	// The reference is read only once, immediately; the runnable uses pActivity directly.
    	final WeakReference<Activity> sActivity = new WeakReference<Activity>(pActivity);
        sActivity.get().runOnUiThread(new Runnable() 
        { 
            @Override
            public void run() 
            {
                // Configure Chartboost
                final String chartboostAppId = ModuleConfigurationStorage.getValueForKey("CHARTBOOST_APP_ID");
                final String chartboostSign = ModuleConfigurationStorage.getValueForKey("CHARTBOOST_APP_SIGN");
                Chartboost.startWithAppId(pActivity, chartboostAppId, chartboostSign);
                Chartboost.onCreate(pActivity);
                Chartboost.setLoggingLevel(CBLogging.Level.ALL);
                Chartboost.setDelegate(delegate);
                Chartboost.onStart(pActivity);
                LogWrapper.d("Chartboost", "Chartboost is onCreate");
            }
        });
    }
	
	@Override
	public void showInterstitialAd()
	{
		// Not posted to the UI thread, so the PLAY failure is reported on the caller's thread.
		if (Chartboost.hasInterstitial(CBLocation.LOCATION_DEFAULT) == true)
		{
			Chartboost.showInterstitial(CBLocation.LOCATION_DEFAULT);
		}
		else
		{
			notifyListener_OnAdFailed(AdType.INTERSTITIAL, AdFailEvent.PLAY);
		}
	}

	@Override
	public void showVideoAd()
	{
		// Reset before the availability check so an earlier completion cannot carry over to a
		// failed attempt.
		m_videoAdCompleted = false;

		if (Chartboost.hasRewardedVideo(CBLocation.LOCATION_DEFAULT) == true)
		{
			Chartboost.showRewardedVideo(CBLocation.LOCATION_DEFAULT);
		}
		else
		{
			notifyListener_OnAdFailed(AdType.VIDEO, AdFailEvent.PLAY);
		}
	}

	@Override
	public boolean isInterstitialAdAvailable()
	{
		boolean isAvailable = false;

		if (Chartboost.hasInterstitial(CBLocation.LOCATION_DEFAULT) == true)
		{
			isAvailable = true;
			LogWrapper.d(TAG, "isInterstitialAdAvailable TRUE");
		}
		else
		{
			LogWrapper.d(TAG, "isInterstitialAdAvailable FALSE");
		}

		return isAvailable;
	}

	@Override
	public boolean isVideoAdAvailable()
	{
		boolean isAvailable = false;

		if (Chartboost.hasRewardedVideo(CBLocation.LOCATION_DEFAULT) == true)
		{
			isAvailable = true;
			LogWrapper.d(TAG, "isVideoAdAvailable TRUE");
		}
		else
		{
			LogWrapper.d(TAG, "isVideoAdAvailable FALSE");
		}

		return isAvailable;
	}

	@Override
	public void onStart()
	{
		if (m_isSDKInitialized)
		{
			Chartboost.onStart(ModuleCommon._context);
		}
	}

	@Override
	public void onStop()
	{
		if (m_isSDKInitialized)
		{
			Chartboost.onStop(ModuleCommon._context);
		}
	}

	@Override
	public void onPause()
	{
		if (m_isSDKInitialized)
		{
			Chartboost.onPause(ModuleCommon._context);
		}
	}

	@Override
	public void onResume()
	{
		if (m_isSDKInitialized)
		{
			Chartboost.onResume(ModuleCommon._context);
		}
	}

	@Override
	public void onDestroy()
	{
		if (m_isSDKInitialized)
		{
			Chartboost.onDestroy(ModuleCommon._context);
		}
	}
}
