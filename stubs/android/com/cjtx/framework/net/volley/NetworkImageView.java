/*
 * Stand-in for the cjtx network framework: Volley's NetworkImageView plus showing a bitmap
 * decoded locally.
 */
package com.cjtx.framework.net.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows bm now, and keeps it as the default image, so that a following setImageUrl(null, null)
	 * or a relayout shows it again instead of clearing the view.
	 */
	public void setImageLocal(Bitmap bm) {
		setDefaultImageBitmap(bm);
		setImageBitmap(bm);
	}
}
