/*
 * Wraps one Millennial Media interstitial ad behind create, load, show and destroy calls and
 * forwards its events to a UnityAdListener. Every SDK call is posted through the activity's
 * runOnUiThread, so callers may use any thread. Posts from one thread run in call order, so create
 * must be called before load, show or destroy. Each SDK event starts a new thread to call the
 * listener. The volatile m_isLoaded flag, set by load and by the load and show events, lets
 * isLoaded answer at once from any thread.
 */
package com.tortanix.aolau;

import android.app.Activity;
import android.util.Log;

import com.millennialmedia.InterstitialAd;

public class Interstitial 
{
    private static final String TAG="AOL_INTERSTITIAL";
    /**
     * Supplies the UI thread for every SDK call and is the context passed to the ad's load and
     * show.
     */
    private Activity m_activity;
    /**
     * Null until the posted body of create runs; load, show and destroy dereference it, and any
     * resulting exception is only caught and logged.
     */
    private InterstitialAd m_interstitial;
    /**
     * Receives every forwarded event; destroy sets it to null so events that arrive afterwards
     * start no listener thread.
     */
    private UnityAdListener m_adListener;
    /**
     * True only between a successful load event and the next load request, load failure or shown
     * event; onShowFailed and the remaining events leave it unchanged.
     */
    private volatile boolean m_isLoaded;

    /**
     * Only stores its arguments; no SDK object exists until create runs. A null listener is
     * accepted, since every forward checks for it.
     */
    public Interstitial(Activity activity, UnityAdListener adListener)
    {
        this.m_activity=activity;
        this.m_adListener=adListener;
        this.m_isLoaded=false;
    }

    /**
     * Builds the SDK ad for the given unit id and attaches the listener that maps SDK events onto
     * m_adListener. If createInstance throws, m_interstitial keeps its previous value, null on a
     * first call, and the error is only logged.
     */
    public void create(final String adUnitId)
    {
        this.m_activity.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                try
                {    
                	m_interstitial=InterstitialAd.createInstance(adUnitId);
                	// One anonymous listener handles all eight SDK events; only onLoaded,
                	// onLoadFailed and onShown change m_isLoaded, the rest just forward.
                	m_interstitial.setListener(new InterstitialAd.InterstitialListener() 
                	{
        				@Override
        				public void onLoaded(final InterstitialAd interstitialAd) 
        				{
        					// Written on the UI thread but read by isLoaded from any thread, so the
        					// field is volatile.
        					m_isLoaded = true;
        		    		
        					// The outer null check avoids starting a thread at all when no
        					// listener is set.
        					if (m_adListener != null) 
        		            {
        		                // A fresh thread per event keeps the listener's work off the
        		                // thread that delivered the SDK callback; threads are not pooled
        		                // or joined, so two quick events may reach the listener in either
        		                // order.
        		                new Thread(new Runnable() 
	                             {
	                                 public void run() 
	                                 {
	                                 	try
	                                 	{
	                            	        // Checked again on the new thread because destroy may
	                            	        // have cleared the field after the thread was started.
	                            	        if (m_adListener != null) 
	                                        {
	                                            m_adListener.onLoaded();
	                                        }
	                                 	}
	                                 	catch (Exception ex)
	                                 	{
	                                 	    // A listener exception is only logged; it never
	                                 	    // reaches the ad SDK or the UI thread.
	                                 	    Log.e(TAG, "Error in ad listener", ex);
	                                 	}
	                                 }
	                             }).start();
		                    }
        				}

        				@Override
        				public void onLoadFailed(InterstitialAd interstitialAd, final InterstitialAd.InterstitialErrorStatus errorStatus) 
        				{
        					// A failed load leaves nothing to show, so isLoaded reports false.
        					m_isLoaded = false;
        		    		
        					if (m_adListener != null) 
        		            {
        		                new Thread(new Runnable() 
	                             {
	                                 public void run() 
	                                 {
	                                 	try
	                                 	{
	                            	        if (m_adListener != null) 
	                                        {
	                                            // errorStatus is final so the worker thread can
	                                            // capture it; only its description text reaches the
	                                            // listener.
	                                            m_adListener.onFailedToLoad(errorStatus.getDescription());
	                                        }
	                                 	}
	                                 	catch (Exception ex)
	                                 	{
	                                 	    Log.e(TAG, "Error in ad listener", ex);
	                                 	}
	                                 }
	                             }).start();
		                    }
        				}

        				@Override
        				public void onShown(InterstitialAd interstitialAd) 
        				{
        					// A shown ad is spent, so isLoaded reports false until the next load.
        					m_isLoaded = false;
        					if (m_adListener != null) 
        		            {
        		                new Thread(new Runnable() 
	                             {
	                                 public void run() 
	                                 {
	                                 	try
	                                 	{
	                            	        if (m_adListener != null) 
	                                        {
	                                            m_adListener.onShown();
	                                        }
	                                 	}
	                                 	catch (Exception ex)
	                                 	{
	                                 	    Log.e(TAG, "Error in ad listener", ex);
	                                 	}
	                                 }
	                             }).start();
		                    }
        				}

        				@Override
        				public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus errorStatus) 
        				{
        					// m_isLoaded is left as it was, so after a failed show isLoaded can
        					// still return true.
        					if (m_adListener != null) 
        		            {
        		                new Thread(new Runnable() 
	                             {
	                                 public void run() 
	                                 {
	                                 	try
	                                 	{
	                            	        if (m_adListener != null) 
	                                        {
	                                            m_adListener.onShowFailed();
	                                        }
	                                 	}
	                                 	catch (Exception ex)
	                                 	{
	                                 	    Log.e(TAG, "Error in ad listener", ex);
	                                 	}
	                                 }
	                             }).start();
		                    }
        				}

        				// Closing, clicks, leaving the app and expiry are forwarded without
        				// touching m_isLoaded.
        				@Override
        				public void onClosed(InterstitialAd interstitialAd) 
        				{
        					if (m_adListener != null) 
        		            {
        		                new Thread(new Runnable() 
	                             {
	                                 public void run() 
	                                 {
	                                 	try
	                                 	{
	                            	        if (m_adListener != null) 
	                                        {
	                                            m_adListener.onClose();
	                                        }
	                                 	}
	                                 	catch (Exception ex)
	                                 	{
	                                 	    Log.e(TAG, "Error in ad listener", ex);
	                                 	}
	                                 }
	                             }).start();
		                    }
        				}

        				@Override
        				public void onClicked(InterstitialAd interstitialAd) 
        				{
        					if (m_adListener != null) 
        		            {
        		                new Thread(new Runnable() 
	                             {
	                                 public void run() 
	                                 {
	                                 	try
	                                 	{
	                            	        if (m_adListener != null) 
	                                        {
	                                            m_adListener.onClicked();
	                                        }
	                                 	}
	                                 	catch (Exception ex)
	                                 	{
	                                 	    Log.e(TAG, "Error in ad listener", ex);
	                                 	}
	                                 }
	                             }).start();
		                    }
        				}

        				@Override
        				public void onAdLeftApplication(InterstitialAd interstitialAd) 
        				{
        					if (m_adListener != null) 
        		            {
        		                new Thread(new Runnable() 
	                             {
	                                 public void run() 
	                                 {
	                                 	try
	                                 	{
	                            	        if (m_adListener != null) 
	                                        {
	                                            m_adListener.onLeftApplication();
	                                        }
	                                 	}
	                                 	catch (Exception ex)
	                                 	{
	                                 	    Log.e(TAG, "Error in ad listener", ex);
	                                 	}
	                                 }
	                             }).start();
		                    }
        				}

        				@Override
        				public void onExpired(InterstitialAd interstitialAd) 
        				{
        					// Expiry only notifies the listener; isLoaded keeps its value until
        					// the next load request or show event.
        					if (m_adListener != null) 
        		            {
        		                new Thread(new Runnable() 
	                             {
	                                 public void run() 
	                                 {
	                                 	try
	                                 	{
	                            	        if (m_adListener != null) 
	                                        {
	                                            m_adListener.onExpired();
	                                        }
	                                 	}
	                                 	catch (Exception ex)
	                                 	{
	                                 	    Log.e(TAG, "Error in ad listener", ex);
	                                 	}
	                                 }
	                             }).start();
		                    }
        				}
                	});
                }
                catch (Exception ex)
                {
                    // A failure in createInstance or setListener stops here; no listener event is
                    // sent, so it shows up only in the log.
                    Log.e(TAG, "Error creating interstitial ad", ex);
                }
            }
        });
    }

    /**
     * Requests a new ad on the UI thread; the outcome arrives later through onLoaded or
     * onLoadFailed. Run before create has set m_interstitial, the call throws and the exception is
     * only logged.
     */
    public void load() 
    {
    	this.m_activity.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                try
                {  
                	// Cleared before the request so isLoaded cannot report an earlier ad while the
                	// new one is pending.
                	m_isLoaded=false;
                	m_interstitial.load(m_activity, null);
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "Error loading interstitial ad", ex);
                }
            }
        });
    }
    
    /**
     * Reads the volatile flag on the caller's thread without a UI post, so it can still show the
     * old value while a load is queued but not yet run.
     */
    public boolean isLoaded() 
    {
        return this.m_isLoaded;
    }

    /**
     * Shows the ad on the UI thread; the result comes back through onShown or onShowFailed, or
     * only in the log if the call throws.
     */
    public void show() 
    {
        this.m_activity.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                try
                {  
                	m_interstitial.show(m_activity);
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "Error showing interstitial ad", ex);
                }
            }
        });
    }

    /**
     * Tears down the SDK ad on the UI thread, after any calls posted earlier from the same thread.
     */
    public void destroy() 
    {
        this.m_activity.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                try
                {       
                	// The listener is cleared first, so even if destroy throws, no later SDK event
                	// reaches it.
                	m_adListener=null;
                    m_interstitial.destroy();
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "Error destroying interstitial ad", ex);
                }
            }
        });
    }
}
