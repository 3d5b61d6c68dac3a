/*
 * Stand-in for the cjtx network framework: the shared Volley ImageLoader, backed by an in-memory
 * bitmap cache limited by byte count.
 */
package com.cjtx.framework.net.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class ImageCacheManager {

	public enum CacheType {
		MEMORY
	}

	private static ImageCacheManager mInstance;

	private BitmapLruImageCache mImageCache;
	private ImageLoader mImageLoader;

	private ImageCacheManager() {
	}

	public static synchronized ImageCacheManager getInstance() {
		if (mInstance == null) {
			mInstance = new ImageCacheManager();
		}
		return mInstance;
	}

	/**
	 * Builds the cache and the loader on RequestManager's queue. The memory cache holds cacheSize
	 * bytes; uniqueName, format and quality are not needed by it. A later call keeps
	 * the first cache and loader.
	 */
	public synchronized void init(Context context, String uniqueName, int cacheSize,
			Bitmap.CompressFormat compressFormat, int quality, CacheType type) {
		if (mImageLoader != null) {
			return;
		}
		RequestManager.init(context);
		mImageCache = new BitmapLruImageCache(cacheSize);
		mImageLoader = new ImageLoader(RequestManager.getRequestQueue(), mImageCache);
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	private static class BitmapLruImageCache extends LruCache<String, Bitmap>
			implements ImageLoader.ImageCache {

		BitmapLruImageCache(int maxBytes) {
			super(maxBytes > 0 ? maxBytes : 1);
		}

		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}

		@Override
		public Bitmap getBitmap(String url) {
			return get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}
	}
}
