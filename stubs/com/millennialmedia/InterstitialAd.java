// Stand-in for the Millennial Media ad SDK's interstitial: no ad server is reached. A load always
// fills; a show reports shown and closed for a loaded ad, and a show failure otherwise.
package com.millennialmedia;

import android.content.Context;

public class InterstitialAd {
    public interface InterstitialListener {
        void onLoaded(InterstitialAd interstitialAd);
        void onLoadFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);
        void onShown(InterstitialAd interstitialAd);
        void onShowFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);
        void onClosed(InterstitialAd interstitialAd);
        void onClicked(InterstitialAd interstitialAd);
        void onAdLeftApplication(InterstitialAd interstitialAd);
        void onExpired(InterstitialAd interstitialAd);
    }

    public static class InterstitialErrorStatus {
        private final String description;

        InterstitialErrorStatus(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    private InterstitialListener listener;
    private boolean loaded;

    private InterstitialAd() {
    }

    public static InterstitialAd createInstance(String placementId) {
        if (!MMSDK.initialized) {
            throw new IllegalStateException("MMSDK.initialize must be called before creating an ad");
        }
        return new InterstitialAd();
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void load(Context context, Object metadata) {
        // The listener hears onLoaded synchronously, before load returns, whereas the real SDK
        // fetches the ad over the network and calls back later.
        loaded = true;
        if (listener != null) listener.onLoaded(this);
    }

    public void show(Context context) {
        if (listener == null) return;
        if (loaded) {
            loaded = false;
            listener.onShown(this);
            listener.onClosed(this);
        } else {
            listener.onShowFailed(this, new InterstitialErrorStatus("no ad is loaded"));
        }
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }
}
