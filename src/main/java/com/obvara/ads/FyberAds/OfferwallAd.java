/*
 * Handles the offer wall format. Any return from the offer wall activity counts as a finished ad
 * before the base class re-requests. Rewards are fetched separately: requestPendingRewards queries
 * Fyber's virtual currency service and passes only positive coin deltas to the listener's
 * onOfferWallReward.
 */
package com.obvara.ads.FyberAds;

import android.app.Activity;
import android.content.Intent;

import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.obvara.ads.IAdNetwork;

public class OfferwallAd extends FyberAd {
    private final String TAG = OfferwallAd.class.getSimpleName();

    public OfferwallAd(Activity pActivity) {
        super(pActivity, IAdNetwork.AdType.OFFER_WALL);
    }

    @Override
    protected int getRequestCode() {
        return OFFERWALL_REQUEST_CODE;
    }

    @Override
    protected void requestAd() {
        // Passes closeOnRedirect(true) to the requester for every offer wall request this class
        // makes.
        OfferWallRequester.create(this)
                .closeOnRedirect(true)
                .request(mActivity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code and data are ignored, so even a cancelled return reports success true.
        notifyListener_onAdFinished(true);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void requestPendingRewards() {
        // A new callback is built on each call, so each call sends its own independent currency
        // request.
        VirtualCurrencyCallback mInternalVirtualCurrencyCallback = new VirtualCurrencyCallback() {
            @Override
            public void onSuccess(VirtualCurrencyResponse virtualCurrencyResponse) {
                double coins = virtualCurrencyResponse.getDeltaOfCoins();

                // Only a positive delta reaches the listener. For example, a delta of 0 or a
                // negative delta is dropped, and both error callbacks below drop failures
                // silently.
                if (coins > 0) {
                    onOfferWallReward(coins);
                }
            }

            @Override
            public void onError(VirtualCurrencyErrorResponse virtualCurrencyErrorResponse) {
            }

            @Override
            public void onRequestError(RequestError requestError) {
            }
        };
        VirtualCurrencyRequester.create(mInternalVirtualCurrencyCallback).request(mActivity);
    }
}
