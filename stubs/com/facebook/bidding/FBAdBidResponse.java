// Stand-in for Audience Network Bidding Kit's bid response; no bidding server is reached, so it
// carries no bid.
package com.facebook.bidding;

public class FBAdBidResponse {
    FBAdBidResponse() {
    }
}
