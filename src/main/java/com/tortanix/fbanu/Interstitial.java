/*
 * Wraps one SDK InterstitialAd and relays its lifecycle events to a UnityAdListener. create must
 * run first, since load, loadFromBid, show and destroy all use the ad it builds. Each method posts
 * its work to the activity's UI thread, so calls made from one thread take effect in the order
 * they were made. A successful load sets isLoaded, which isValid reads, and display clears it;
 * destroy detaches the listener before releasing the ad.
 */
package com.tortanix.fbanu;

import android.app.Activity;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class Interstitial {

    /**
     * Null until create's UI-thread task runs; the other methods dereference it inside their own
     * UI-thread tasks.
     */
    InterstitialAd interstitial;
    private static final String TAG = "FBANU.Interstitial";

    private Activity activity;
    /**
     * Cleared by destroy; each relay below checks it for null, so events arriving after destroy
     * reach no one.
     */
    private UnityAdListener adListener;

    /**
     * Set only when a load succeeds while a listener is attached, and cleared once the ad is
     * displayed; a failure does not clear it. Volatile, as isValid reads it from any thread.
     */
    private volatile boolean isLoaded;

    public Interstitial(Activity activity, UnityAdListener listener) {
        this.activity = activity;
        adListener = listener;
        isLoaded = false;
    }

    public void create(String id) {
        final String placementId = id;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interstitial = new InterstitialAd(activity, placementId);
                interstitial.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                        isLoaded = false;
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        if (adListener != null) {
                            // Listener exceptions are logged and swallowed here so they do not
                            // propagate back into the SDK callback.
                            try {
                                // On dismissal both close callbacks fire back to back, WillClose
                                // first, with nothing run between them.
                                adListener.onInterstitialAdWillClose();
                                adListener.onInterstitialAdDidClose();
                            } catch (Exception e) {
                                Log.e(TAG, "Error in ad listener", e);
                            }
                        }
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        if (adListener != null) {
                            try {
                                // Only the error message string is passed on; the error code is
                                // not forwarded.
                                adListener.onInterstitialAdDidFailWithError(adError.getErrorMessage());
                            } catch (Exception e) {
                                Log.e(TAG, "Error in ad listener", e);
                            }
                        }
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        if (adListener != null) {
                            // The flag is set before the listener is told, so an isValid call made
                            // from inside onInterstitialAdDidLoad already sees true.
                            isLoaded = true;
                            try {
                                adListener.onInterstitialAdDidLoad();
                            } catch (Exception e) {
                                Log.e(TAG, "Error in ad listener", e);
                            }
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        if (adListener != null) {
                            try {
                                adListener.onInterstitialAdDidClick();
                            } catch (Exception e) {
                                Log.e(TAG, "Error in ad listener", e);
                            }
                        }
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        if (adListener != null) {
                            try {
                                adListener.onInterstitialAdWillLogImpression();
                            } catch (Exception e) {
                                Log.e(TAG, "Error in ad listener", e);
                            }
                        }
                    }
                });
            }
        });
    }

    public void load() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Loads without a bid; both load paths report through the same listener installed
                // in create.
                interstitial.loadAd();
            }
        });
    }

    public void loadFromBid(String bid) {
        final String bidPayload = bid;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The payload goes to the SDK unchanged; success or failure arrives through
                // onAdLoaded or onError.
                interstitial.loadAdFromBid(bidPayload);
            }
        });
    }

    /**
     * False again once the loaded ad has been displayed.
     */
    public boolean isValid() {
        return isLoaded;
    }

    public void show() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Showing does not reset isLoaded itself; onInterstitialDisplayed does that when
                // the SDK reports the display.
                interstitial.show();
            }
        });
    }

    public void destroy() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Detaching first means callbacks raised while the ad is torn down are dropped by
                // the null checks.
                adListener = null;
                interstitial.destroy();
            }
        });
    }
}
