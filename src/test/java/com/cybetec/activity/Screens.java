package com.cybetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroren.net.AppHost;
import com.cjtx.framework.net.volley.HttpClientSync;
import com.cybetec.service.SenderService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

/** What the screen tests share: other phones' moves on the stand-in, views, the looper clock. */
final class Screens {
	static final String ALICE = "222222222222";
	static final String HEADER = "com.belroren.net.editor_message_header";

	static void person(String id, String nick) throws Exception {
		AppHost.post("updatearchive", "{\"assetId\":\"" + id + "\",\"nickName\":\"" + nick + "\"}");
	}

	/** Uploads a file as its owner's phone would: id.png becomes the photo, id.mp4 the video. */
	static void upload(String name, byte[] bytes) throws Exception {
		File f = new File(AppHost.app().getCacheDir(), name);
		Files.write(f.toPath(), bytes);
		assertTrue(new HttpClientSync(AppHost.app()).upload("http://203.0.113.10:8080/helloapp/upload", f.getPath()));
	}

	static byte[] png(int w, int h, int color) {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Types into a field and taps a button, both under root. */
	static void type(View root, int edit, int button, String text) {
		((EditText) root.findViewById(edit)).setText(text);
		root.findViewById(button).performClick();
	}

	/** Screens opened from now on stay as before their service connection completes. */
	static void serviceNotConnected() {
		shadowOf(AppHost.app()).declareComponentUnbindable(new ComponentName(AppHost.app(), SenderService.class));
	}

	static Intent started(Activity a, Class<?> screen) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The URL a NetworkImageView was given (Volley keeps it private). */
	static String imageUrl(View view) throws ReflectiveOperationException {
		Field f = com.android.volley.toolbox.NetworkImageView.class.getDeclaredField("mUrl");
		f.setAccessible(true);
		return (String) f.get(view);
	}

	/** The bitmap shown; setImageBitmap(null) still leaves an empty BitmapDrawable. */
	static Bitmap bitmap(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	interface Check {
		boolean holds() throws Exception;
	}

	/** Runs the main looper 100 ms of its clock at a time until the check holds (10 s real time max). */
	static boolean idleUntil(Check check) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (check.holds())
				return true;
		}
		return false;
	}

	/** Lets half a second pass, time enough for a request sent by mistake to reach the stand-in. */
	static void quiet() throws Exception {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
