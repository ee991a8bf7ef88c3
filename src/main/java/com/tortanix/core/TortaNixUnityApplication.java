package com.tortanix.core;

import android.support.multidex.MultiDexApplication;

import com.millennialmedia.MMSDK;

/**
 * Application base with multidex enabled.
 */
public class TortaNixUnityApplication extends MultiDexApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		initAolSdk();
	}
	
	/**
	 * Called from onCreate; errors from the SDK are only printed.
	 */
	private void initAolSdk() {
		try {
			MMSDK.initialize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
