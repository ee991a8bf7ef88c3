/*
 * Tests the two interstitial wrappers and the bid request against the game host. Each listener
 * turns its callbacks into short strings in one shared queue, and the tests read them in order.
 * next and poll idle the main looper first, so tasks posted there run before the wait. The fbanu
 * test checks that a malformed bid fails and that a destroyed ad reports nothing. The bid request
 * test checks which thread its callback runs on. The aolau test walks through show-before-load,
 * load, show and close, and then destroy.
 */
package com.tortanix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.bidding.FBAdBidResponse;
import com.tortanix.GameHost;
import com.tortanix.aolau.MobileAdsClient;
import com.tortanix.fbanu.BidRequest;

import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AdsTest extends GameHost {
    /**
     * Shared by both interstitial listeners; JUnit makes a new instance for each test, so events
     * never carry over between tests.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private String next() throws InterruptedException {
        // The test runs on the main looper's thread, so tasks posted there run only when it is
        // idled; without this, such events would never arrive during the wait.
        shadowOf(Looper.getMainLooper()).idle();
        String event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no ad event came", event);
        return event;
    }

    private String poll() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // A short wait that returns null when nothing came; used to show that an ad stays silent.
        return events.poll(300, TimeUnit.MILLISECONDS);
    }

    @Test
    public void audienceNetworkInterstitialReportsAMalformedBidAndStopsAfterDestroy() throws Exception {
        com.tortanix.fbanu.Interstitial ad = new com.tortanix.fbanu.Interstitial(activity, new com.tortanix.fbanu.UnityAdListener() {
            @Override public void onInterstitialAdDidLoad() { events.add("loaded"); }
            @Override public void onInterstitialAdDidFailWithError(String error) { events.add("failed:" + error); }
            @Override public void onInterstitialAdDidClick() { events.add("clicked"); }
            @Override public void onInterstitialAdWillLogImpression() { events.add("impression"); }
            @Override public void onInterstitialAdWillClose() { events.add("willClose"); }
            @Override public void onInterstitialAdDidClose() { events.add("closed"); }
        });
        ad.create("1234_5678");
        // A string that cannot be parsed as a bid must end in a failure event, not an exception,
        // and must leave the ad invalid.
        ad.loadFromBid("not a bid");
        String event = next();
        assertTrue(event, event.startsWith("failed:"));
        assertFalse(ad.isValid());

        // The second load is started and the ad destroyed before the looper runs, so any result of
        // that load must be dropped; poll returning null proves it.
        ad.loadFromBid("not a bid");
        ad.destroy();
        assertNull(poll());
    }

    @Test
    public void bidRequestHandsTheResponseOnOffTheUiThread() throws Exception {
        BlockingQueue<Thread> threads = new LinkedBlockingQueue<>();
        BlockingQueue<FBAdBidResponse> responses = new LinkedBlockingQueue<>();
        // The constructor alone starts the request; there is no separate call to send it.
        new BidRequest(activity, "1234", "1234_5678", bidResponse -> {
            threads.add(Thread.currentThread());
            responses.add(bidResponse);
        });
        // Runs what was posted to the main thread, then waits on the queue, since the response may
        // be delivered from another thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(responses.poll(5, TimeUnit.SECONDS));
        // The handler must run off the main looper's thread, so code that handles the response has
        // to post back itself for any UI work.
        assertNotSame(Looper.getMainLooper().getThread(), threads.poll());
    }

    @Test
    public void millennialInterstitialPassesEachEventToTheListener() throws Exception {
        // The aolau client is initialized before the ad is made.
        MobileAdsClient.initialize("site-1");
        com.tortanix.aolau.Interstitial ad = new com.tortanix.aolau.Interstitial(activity, new com.tortanix.aolau.UnityAdListener() {
            @Override public void onLoaded() { events.add("loaded"); }
            @Override public void onExpired() { events.add("expired"); }
            @Override public void onFailedToLoad(String error) { events.add("failed:" + error); }
            @Override public void onShown() { events.add("shown"); }
            @Override public void onShowFailed() { events.add("showFailed"); }
            @Override public void onClose() { events.add("closed"); }
            @Override public void onClicked() { events.add("clicked"); }
            @Override public void onLeftApplication() { events.add("left"); }
        });
        ad.create("placement-1");
        // Showing before any load reports showFailed instead of doing nothing.
        ad.show();
        assertEquals("showFailed", next());
        ad.load();
        assertEquals("loaded", next());
        assertTrue(ad.isLoaded());
        ad.show();
        assertEquals("shown", next());
        // A single show is expected to yield shown and then closed, with nothing in between.
        assertEquals("closed", next());

        // After destroy, load and show must produce no event at all, not even showFailed.
        ad.destroy();
        ad.load();
        ad.show();
        assertNull(poll());
    }
}
