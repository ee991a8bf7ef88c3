// Stand-in for Audience Network Bidding Kit's bid request: no bidding server is reached, so each
// request answers its callback once with an empty response.
package com.facebook.bidding;

import android.content.Context;

public class FBAdBidRequest {
    public interface BidResponseCallback {
        void handleBidResponse(FBAdBidResponse bidResponse);
    }

    public FBAdBidRequest(Context context, String appId, String placementId, FBAdBidFormat format) {
    }

    public FBAdBidRequest withTestMode(boolean testMode) {
        return this;
    }

    public void getFBBid(BidResponseCallback callback) {
        // Answers at once, on the caller's thread, where the real kit calls back after its network
        // request.
        callback.handleBidResponse(new FBAdBidResponse());
    }
}
