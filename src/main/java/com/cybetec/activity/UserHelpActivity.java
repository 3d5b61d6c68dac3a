/*
 * Shows the help screen: the layout's NetworkImageView loads a fixed help image URL through the
 * shared image loader from ImageCacheManager, which fetches and caches it.
 */
package com.cybetec.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.cjtx.framework.net.volley.ImageCacheManager;
import com.cjtx.framework.net.volley.NetworkImageView;
import com.belroren.net.R;

public class UserHelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_use_help_fragment);
		
		NetworkImageView niv = (NetworkImageView) this.findViewById(R.id.niv_user_help);
		String url = "http://203.0.113.10:8080/helloapp/store/usr_help.jpg";
		niv.setImageUrl(url, ImageCacheManager.getInstance().getImageLoader());
	}
}
