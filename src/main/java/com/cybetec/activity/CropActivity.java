/*
 * Decodes the image behind the caller's Uri once into mBitmap and shows it. The save and discard
 * buttons both end the screen: discard always cancels, while save crops, writes and returns a file
 * Uri. If nothing could be decoded, mBitmap stays null and save also cancels, so the caller never
 * gets a Uri without a written file behind it.
 */
package com.cybetec.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import com.belroren.net.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Answers WritePersonArchiveActivity.ACTION_CROP_IMAGE: shows the image given under IMAGE_URI;
 * save writes its centred square as a PNG in the cache folder and returns that file's Uri under
 * CROP_IMAGE_URI, discard cancels.
 */
public class CropActivity extends Activity {
	/**
	 * Set only in onCreate. It stays null when the Uri could not be opened or decoded, and save
	 * checks for that before cropping.
	 */
	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_crop);
		Uri uri = getIntent().getParcelableExtra(WritePersonArchiveActivity.IMAGE_URI);
		// Any failure to open or decode is only logged. The screen still appears, with an empty
		// image view.
		try {
			InputStream is = getContentResolver().openInputStream(uri);
			try {
				mBitmap = BitmapFactory.decodeStream(is);
			} finally {
				// Closed in finally so the stream is released even when decoding throws.
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		((ImageView) findViewById(R.id.image)).setImageBitmap(mBitmap);

		findViewById(R.id.save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.discard).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private void save() {
		// With nothing decoded there is nothing to crop, so the caller gets a cancel with no data.
		if (mBitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// The side is the shorter edge, centred on the longer one. Example: a 400x300 bitmap gives
		// size 300 and offsets (50, 0), keeping the middle 300x300; a square source is kept whole.
		int size = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(mBitmap, (mBitmap.getWidth() - size) / 2,
				(mBitmap.getHeight() - size) / 2, size, size);
		// Naming by the current millisecond gives each save its own file in the app cache, unless
		// two saves fall in the same millisecond.
		File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				square.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			// Reached only after compress and close both returned, so the Uri points at a fully
			// written file.
			Intent data = new Intent();
			data.putExtra(WritePersonArchiveActivity.CROP_IMAGE_URI, Uri.fromFile(file));
			setResult(RESULT_OK, data);
		} catch (Exception e) {
			e.printStackTrace();
			// Any write or close failure answers with a cancel instead of a Uri.
			setResult(RESULT_CANCELED);
		}
		// Finishes on both outcomes; the result set just above is what the caller receives.
		finish();
	}
}
