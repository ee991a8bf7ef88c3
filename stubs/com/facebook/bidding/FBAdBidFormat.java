// Stand-in for Audience Network Bidding Kit's ad formats.
package com.facebook.bidding;

public enum FBAdBidFormat {
    INTERSTITIAL
}
