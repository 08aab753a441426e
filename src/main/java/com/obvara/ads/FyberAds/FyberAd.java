/*
 * Keeps at most one ready-to-show Fyber ad per instance and runs a request, show and re-request
 * cycle around it. A subclass's requestAd starts a request, and Fyber answers through
 * onAdAvailable, onAdNotAvailable or onRequestError. These set or clear the cached mIntent and
 * forward the outcome to the listener. showAd launches the cached intent for a result under the
 * subclass's request code. The host must pass that result to onActivityResult, which clears the
 * cache and requests the next ad.
 */
package com.obvara.ads.FyberAds;

import android.app.Activity;
import android.content.Intent;

import com.fyber.ads.AdFormat;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.obvara.ads.IAdNetwork;
import com.obvara.common.LogWrapper;

public abstract class FyberAd implements RequestCallback {
    /**
     * Each subclass returns one of these from getRequestCode, so results for interstitial, offer
     * wall and rewarded video launches can be told apart.
     */
    public static final int INTERSTITIAL_REQUEST_CODE = 8792;
    public static final int OFFERWALL_REQUEST_CODE = 8795;
    public static final int REWARDED_VIDEO_REQUEST_CODE = 8796;
    protected Activity mActivity;
    protected IAdNetwork.AdType mAdType;
    /**
     * A non-null value means an ad is ready. It is set only in onAdAvailable and cleared on
     * not-available, on request error and after the ad activity returns.
     */
    protected Intent mIntent;
    private final String TAG = this.getClass().getSimpleName();
    private IFyberAdListener mListener;

    protected FyberAd(Activity pActivity, IAdNetwork.AdType adType) {
        mActivity = pActivity;
        mAdType = adType;
    }

    public final void setListener(IFyberAdListener listener) {
        mListener = listener;
    }

    public final boolean isAdAvailable() {
        return mIntent != null;
    }

    public void preCache() {
        requestAd();
    }

    /**
     * Returns true once the launch is posted to the UI thread, not once the activity has started.
     * onAdStarted fires on the UI thread right after startActivityForResult.
     */
    public boolean showAd() {
        boolean shown = false;
        if (mIntent != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.startActivityForResult(mIntent, getRequestCode());
                    if (mListener != null) {
                        mListener.onAdStarted(mAdType);
                    }
                }
            });
            shown = true;
        }

        return shown;
    }

    /**
     * Subclasses report onAdFinished first and then call this. Clearing the intent makes
     * isAdAvailable false until the re-posted request delivers a new ad.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mIntent = null;
        // Request again

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestAd();
            }
        });
    }

    public void notifyListener_onAdFinished(boolean success) {
        if (mListener != null) {
            mListener.onAdFinished(this, mAdType, success);
        }
    }

    public void onOfferWallReward(double rewardAmount) {
        if (mListener != null) {
            mListener.onOfferWallReward(rewardAmount);
        }
    }

    @Override
    public void onAdAvailable(Intent intent) {
        // The format is read from the intent only for the log line.
        AdFormat adFormat = AdFormat.fromIntent(intent);
        LogWrapper.d(TAG, String.format("onAdAvailable(%s)", adFormat.toString()));

        // Cache the intent in a field
        mIntent = intent;
        if (mListener != null) {
            mListener.onAdAvailable(this, mAdType);
        }
    }

    @Override
    public void onAdNotAvailable(AdFormat adFormat) {
        LogWrapper.d(TAG, String.format("FyberAd:onAdNotAvailable(%s)", adFormat.toString()));
        // Reset Intent
        mIntent = null;
        if (mListener != null) {
            mListener.onAdNotAvailable(this, mAdType);
        }
    }

    @Override
    public void onRequestError(RequestError requestError) {
        LogWrapper.d(TAG, "Semething went wrong with the request: " + requestError.getDescription());

        // A failed request leaves nothing to show, so showAd returns false until a later request
        // succeeds.
        mIntent = null;
        if (mListener != null) {
            mListener.onRequestError(this, mAdType, requestError);
        }
    }

    /**
     * Must return one of the request code constants above so the launched activity's result can be
     * matched to this ad.
     */
    protected abstract int getRequestCode();

    protected abstract void requestAd();

    public interface IFyberAdListener {
        void onAdAvailable(FyberAd ad, IAdNetwork.AdType adType);

        void onAdNotAvailable(FyberAd ad, IAdNetwork.AdType adType);

        void onRequestError(FyberAd ad, IAdNetwork.AdType adType, RequestError requestError);

        void onAdStarted(IAdNetwork.AdType adType);

        void onAdFinished(FyberAd ad, IAdNetwork.AdType adType, boolean success);

        void onOfferWallReward(double reward);
    }
}
