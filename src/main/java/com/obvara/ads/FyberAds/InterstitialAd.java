/*
 * Handles the interstitial format. It requests ads through InterstitialRequester and, when the ad
 * activity returns, reports whether the close reason extra shows the video ended. It then hands
 * over to the base class, which clears the cached intent and requests another ad.
 */
package com.obvara.ads.FyberAds;

import android.app.Activity;
import android.content.Intent;

import com.fyber.ads.interstitials.InterstitialAdCloseReason;
import com.fyber.requesters.InterstitialRequester;
import com.obvara.ads.IAdNetwork;

public class InterstitialAd extends FyberAd {
    private final String TAG = InterstitialAd.class.getSimpleName();

    public InterstitialAd(Activity pActivity) {
        super(pActivity, IAdNetwork.AdType.INTERSTITIAL);
    }

    @Override
    protected int getRequestCode() {
        return INTERSTITIAL_REQUEST_CODE;
    }

    @Override
    protected void requestAd() {
        InterstitialRequester.create(this).request(mActivity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a close reason of ReasonVideoEnded counts as success. Any other reason, or none,
        // reports false.
        InterstitialAdCloseReason adStatus = data == null ? null : (InterstitialAdCloseReason) data.getSerializableExtra("AD_STATUS");
        boolean status = InterstitialAdCloseReason.ReasonVideoEnded.equals(adStatus);
        // The listener hears the outcome before the base class clears the intent and re-requests,
        // so isAdAvailable is still true during onAdFinished.
        notifyListener_onAdFinished(status);

        super.onActivityResult(requestCode, resultCode, data);
    }
}
