/*
 * Stand-in for the cjtx network framework: the app's request queue, a Volley queue with a disk
 * cache in the context's cache dir and Volley's HttpURLConnection network.
 */
package com.cjtx.framework.net.volley;

import android.content.Context;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public class RequestQueue extends com.android.volley.RequestQueue {

	private static final String CACHE_DIR = "volley";

	public RequestQueue(Context context) {
		super(new DiskBasedCache(new File(context.getCacheDir(), CACHE_DIR)), new BasicNetwork(new HurlStack()));
	}
}
