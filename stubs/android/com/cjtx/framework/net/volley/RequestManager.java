/* Stand-in for the cjtx network framework: holds the one started request queue of the process. */
package com.cjtx.framework.net.volley;

import android.content.Context;

public class RequestManager {

	private static RequestQueue mRequestQueue;

	private RequestManager() {
	}

	/** Creates and starts the queue; a later call keeps the first queue. */
	public static synchronized void init(Context context) {
		if (mRequestQueue != null) {
			return;
		}
		Context appContext = context.getApplicationContext();
		if (appContext == null) {
			appContext = context;
		}
		RequestQueue queue = new RequestQueue(appContext);
		queue.start();
		mRequestQueue = queue;
	}

	public static synchronized RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			throw new IllegalStateException("RequestQueue not initialized");
		}
		return mRequestQueue;
	}
}
