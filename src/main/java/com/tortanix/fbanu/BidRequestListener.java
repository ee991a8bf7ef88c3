/*
 * Receives the bid response from BidRequest, on a separately started thread.
 */
package com.tortanix.fbanu;

import com.facebook.bidding.FBAdBidResponse;

public interface BidRequestListener {
    void OnBidResponse(FBAdBidResponse bidResponse);
}
