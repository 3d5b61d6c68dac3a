/*
 * Robolectric tests that rerun CWApplication.onCreate against shadowed telephony, secure settings
 * and preferences, then check what it leaves behind. That covers the push registration, the two
 * cache folders, the request queue and image loader, the stored local and line numbers, and the
 * SenderService it starts. A third test pushes and pops activities on the application's stack.
 * setUp wipes preferences, started services and toasts first, because onCreate keeps a number
 * already stored and the tests need each launch to start without one.
 */
package com.belroren.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cjtx.framework.net.volley.ImageCacheManager;
import com.cjtx.framework.net.volley.RequestManager;
import com.cybetec.activity.FileUtil;
import com.cybetec.service.SenderService;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What CWApplication.onCreate sets up on a device, and the activity stack. */
@RunWith(RobolectricTestRunner.class)
public class CWApplicationTest {
	/**
	 * The toast text these tests expect when onCreate finds no usable id.
	 */
	private static final String WARNING = "警告！硬件不兼容，请退出。";

	private final CWApplication app = (CWApplication) AppHost.app();
	private final TelephonyManager phone = app.getSystemService(TelephonyManager.class);

	@Before
	public void setUp() {
		// Granted so onCreate may read the device id and line number from the shadowed
		// TelephonyManager.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		AppHost.prefs().edit().clear().commit();
		shadowOf(app).clearStartedServices();
		ShadowToast.reset();
	}

	/** Runs onCreate again, as a launch on this device would; answers the service it started. */
	private Intent launch() {
		app.onCreate();
		// Null when onCreate started no service, which is how the refused-id case is detected.
		return shadowOf(app).getNextStartedService();
	}

	private String number() {
		return AppHost.prefs().getString("local_phone_number", null);
	}

	@Test
	public void startRegistersPushMakesFoldersStoresDeviceNumberAndStartsService() {
		// The child folder is deleted before the root because File.delete removes only empty
		// directories. The parent is then recreated, so only the two folders themselves are left
		// for onCreate to make.
		File root = new File(FileUtil.FILE_ROOT), imgs = new File(FileUtil.DATA_CACHE_ROOT);
		imgs.delete();
		root.delete();
		root.getParentFile().mkdirs();
		shadowOf(phone).setDeviceId("860123456789012345");
		shadowOf(phone).setLine1Number("13800138000");
		// Read before launching, so the assertion below proves exactly one registration per
		// onCreate.
		int pushes = MiPushClient.getRegisterCount();

		Intent started = launch();

		assertEquals(pushes + 1, MiPushClient.getRegisterCount());
		assertEquals("YOUR_MIPUSH_APP_ID", MiPushClient.getRegisteredAppId());
		assertTrue(root.isDirectory() && imgs.isDirectory());
		assertNotNull(RequestManager.getRequestQueue());
		assertNotNull(ImageCacheManager.getInstance().getImageLoader());
		// The stored number is the 18-digit device id cut to its first 12 characters:
		// "860123456789012345" becomes "860123456789".
		assertEquals("860123456789", number());
		assertEquals("13800138000", AppHost.prefs().getString("local_line_number", null));
		assertEquals(SenderService.class.getName(), started.getComponent().getClassName());
		assertSame(app, CWApplication.getInstance());
	}

	@Test
	public void startFallsBackToAndroidIdRefusesShortIdsAndKeepsAStoredNumber() {
		// With no device id, ANDROID_ID is used instead: "r" plus the id, cut to 12 characters, so
		// "9774d56d682e549c" becomes "r9774d56d682".
		shadowOf(phone).setDeviceId(null);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertNotNull(launch());
		assertEquals("r9774d56d682", number());
		assertNull(AppHost.prefs().getString("local_line_number", null));
		assertNull(ShadowToast.getLatestToast());

		// Preferences are cleared so the stored number from the step above does not short-circuit.
		// A 3-character id is then refused: no service starts, nothing is stored, and the warning
		// toast appears.
		AppHost.prefs().edit().clear().commit();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
		assertNull(launch());
		assertNull(number());
		assertEquals(WARNING, ShadowToast.getTextOfLatestToast());

		// A number already stored wins over a valid device id present at launch.
		AppHost.prefs().edit().putString("local_phone_number", AppHost.ME).commit();
		shadowOf(phone).setDeviceId("860123456789012345");
		assertNotNull(launch());
		assertEquals(AppHost.ME, number());
	}

	@Test
	public void activityStackFinishesTheScreensItHolds() {
		Activity first = Robolectric.buildActivity(Activity.class).create().get();
		Activity second = Robolectric.buildActivity(Activity.class).create().get();
		app.pushActivity(first);
		app.pushActivity(second);
		assertSame(second, app.currentActivity());
		app.removeActivity();
		assertSame(first, app.currentActivity());
		app.removeActivity(first);

		// exit finishes only the activities still on the stack. first was removed earlier, so it
		// keeps running.
		app.pushActivity(second);
		app.exit();
		assertTrue(second.isFinishing());
		assertFalse(first.isFinishing());
		// Emptied again so no activity is left on the stack after the test.
		app.removeActivity(second);
	}
}
