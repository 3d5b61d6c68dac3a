/*
 * Stand-in for the Baidu mobile ads SDK: an interstitial ad that loads nothing, so no ad is ever
 * ready or shown. Load requests are counted.
 */
package com.baidu.mobads;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd {

	private static int mTotalLoadCount;

	public InterstitialAd(Context context, String adPlaceId) {
	}

	public void setListener(InterstitialAdListener listener) {
	}

	public void loadAd() {
		synchronized (InterstitialAd.class) {
			mTotalLoadCount++;
		}
	}

	public boolean isAdReady() {
		return false;
	}

	public void showAd(Activity activity) {
	}

	/** How often loadAd was called on any ad in this process. */
	public static synchronized int getTotalLoadCount() {
		return mTotalLoadCount;
	}
}
