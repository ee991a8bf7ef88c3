/*
 * Requests an interstitial-format bid for an app and placement on the activity's UI thread, with
 * test mode taken from the SDK's settings. The response then goes to a BidRequestListener on a
 * newly started thread, so the listener runs off the thread that delivered the callback.
 */
package com.tortanix.fbanu;

import android.app.Activity;

import com.facebook.ads.AdSettings;
import com.facebook.bidding.FBAdBidFormat;
import com.facebook.bidding.FBAdBidRequest;
import com.facebook.bidding.FBAdBidResponse;

public class BidRequest {
    public BidRequest(final Activity activity, final String appId, final String placementId, final BidRequestListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Test mode is read from AdSettings when the request is built, so a later change
                // to that setting does not affect this request.
                FBAdBidRequest request = new FBAdBidRequest(activity, appId, placementId, FBAdBidFormat.INTERSTITIAL).withTestMode(AdSettings.isTestMode(activity));
                request.getFBBid(new FBAdBidRequest.BidResponseCallback() {
                    @Override
                    public void handleBidResponse(final FBAdBidResponse bidResponse) {
                        if (listener != null) {
                            // One thread is started per response, so listener work does not hold
                            // up the thread that delivered the bid callback.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.OnBidResponse(bidResponse);
                                    }
                                }
                            }).start();
                        }
                    }
                });
            }
        });
    }
}
