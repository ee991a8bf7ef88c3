/*
 * Callbacks that Interstitial relays for load, error, click, impression and close; a close sends
 * WillClose, then DidClose.
 */
package com.tortanix.fbanu;

public interface UnityAdListener {
    public void onInterstitialAdDidLoad();
    public void onInterstitialAdDidFailWithError(String error);
    public void onInterstitialAdDidClick();
    public void onInterstitialAdWillLogImpression();
    public void onInterstitialAdWillClose();
    public void onInterstitialAdDidClose();
}
