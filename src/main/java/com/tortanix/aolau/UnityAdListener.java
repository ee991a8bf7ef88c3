/*
 * Callback set through which Interstitial reports loading, display, closing, clicks, leaving and
 * expiry.
 */
package com.tortanix.aolau;

public interface UnityAdListener 
{
	void onLoaded();
	void onExpired();
    void onFailedToLoad(String error);
    void onShown();
    void onShowFailed();
    void onClose();
    void onClicked();
    void onLeftApplication();
}
