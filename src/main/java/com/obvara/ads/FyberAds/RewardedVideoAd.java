package com.obvara.ads.FyberAds;

import android.app.Activity;
import android.content.Intent;

import com.fyber.requesters.RewardedVideoRequester;
import com.obvara.ads.IAdNetwork;
import com.obvara.common.LogWrapper;

public class RewardedVideoAd extends FyberAd {
    private final String TAG = RewardedVideoAd.class.getSimpleName();

    public RewardedVideoAd(Activity pActivity) {
        super(pActivity, IAdNetwork.AdType.VIDEO);
    }

    @Override
    protected int getRequestCode() {
        return REWARDED_VIDEO_REQUEST_CODE;
    }

    @Override
    protected void requestAd() {
        RewardedVideoRequester.create(this).request(mActivity);
    }

    /**
     * Success is true only for RESULT_OK with this request code and an ENGAGEMENT_STATUS of
     * "CLOSE_FINISHED". Canceled, aborted, error, missing and unlisted statuses all report false.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean success = false;
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == REWARDED_VIDEO_REQUEST_CODE && data != null && data.hasExtra("ENGAGEMENT_STATUS")) {
                    String engagementStatus = data.getStringExtra("ENGAGEMENT_STATUS");
                    switch (engagementStatus) {
                        case "CLOSE_FINISHED": // The video has finished after completing. The user will be rewarded.
                            LogWrapper.d(TAG, "The video has finished after completing. The user will be rewarded.");
                            success = true;
                            break;
                        case "CLOSE_ABORTED": // The video has finished before completing. The user might have aborted it, either explicitly (by tapping the close button) or implicitly (by switching to another app) or it was interrupted by an asynchronous event like an incoming phone call.
                            LogWrapper.d(TAG, "The video has finished before completing. The user might have aborted it, either explicitly (by tapping the close button) or implicitly (by switching to another app) or it was interrupted by an asynchronous event like an incoming phone call.");
                            break;
                        case "ERROR": // The video was interrupted or failed to play due to an error.
                            LogWrapper.d(TAG, "The video was interrupted or failed to play due to an error.");
                            break;
                    }
                }
                break;
            case Activity.RESULT_CANCELED:
            default:
                break;
        }
        // The listener hears the outcome before the base class clears the intent and starts the
        // next request.
        notifyListener_onAdFinished(success);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
