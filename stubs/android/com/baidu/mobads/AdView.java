/* Stand-in for the Baidu mobile ads SDK: a banner view that never loads or shows an ad. */
package com.baidu.mobads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private final String mAdPlaceId;
	private AdViewListener mListener;

	public AdView(Context context, String adPlaceId) {
		super(context);
		mAdPlaceId = adPlaceId;
	}

	public void setListener(AdViewListener listener) {
		mListener = listener;
	}

	public void destroy() {
		mListener = null;
	}
}
