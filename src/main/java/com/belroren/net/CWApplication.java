/*
 * Sets up app-wide services at startup and tracks open screens. onCreate registers push only in
 * the main process, creates the file and cache directories, and initializes networking and an
 * in-memory image cache. It then derives a 12-character device identifier once, saves it in the
 * "KnockingPhone" preferences, and starts SenderService. A static activity stack is filled by
 * pushActivity, read by currentActivity, trimmed by the removeActivity methods and finished by
 * exit.
 */
package com.belroren.net;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.cjtx.framework.net.volley.ImageCacheManager;
import com.cjtx.framework.net.volley.RequestManager;
import com.cybetec.activity.FileUtil;
import com.cybetec.service.SenderService;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.util.List;
import java.util.Stack;

import xwz.p2p.upd.util.StringUtil;

public class CWApplication extends Application {
	public static final String TAG = "CWApplication";
	private static CWApplication instance;
	/**
	 * Static, so it is shared across the process; lastElement and pop throw on an empty stack.
	 */
	private static Stack<Activity> activityStack = new Stack<Activity>();
	private WindowManager windowManager;
	private int width;
	private int height;
	private int statusBarHeight = 0;

	public static CWApplication getInstance() {
		return instance;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so getInstance returns this object for anything called later in onCreate;
		// before this it returns null.
		instance = this;
		// Register for push only in the main process
		if (shouldInit()) {
			MiPushClient.registerPush(this, APP_ID, APP_KEY);
		}
		File root = new File(FileUtil.FILE_ROOT);
		// mkdir creates only the final directory, so the parent path must already exist.
		if(!root.exists() && !root.isDirectory())
			root.mkdir();
		File imgsRoot = new File(FileUtil.DATA_CACHE_ROOT);
		if(!imgsRoot.exists() && !imgsRoot.isDirectory())
			imgsRoot.mkdir();
		
		try {
			RequestManager.init(this);
			// Cache size is 1024*1024*10 = 10,485,760 bytes. Any failure here is printed and
			// startup continues.
			ImageCacheManager.getInstance().init(CWApplication.this, 
					CWApplication.this.getPackageCodePath(),
					1024 * 1024 * 10, 
					Bitmap.CompressFormat.PNG, 
					10,
					ImageCacheManager.CacheType.MEMORY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String localPhoneNumber = this.getSharedPreferences("KnockingPhone",Context.MODE_PRIVATE).getString("local_phone_number", "");
		// The identifier is derived only when none is saved yet, so later launches reuse the
		// stored value.
		if (StringUtil.isEmpty(localPhoneNumber)) {
			try {
				TelephonyManager mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
				String deviceid = mTelephonyMgr.getDeviceId();
				if (StringUtil.isEmpty(deviceid)) {
					// When the device ID is empty, "r" is prefixed to ANDROID_ID.
					deviceid = "r" + Settings.Secure.getString(CWApplication.this.getContentResolver(),
							Settings.Secure.ANDROID_ID);
				}
				// Returning here also skips starting SenderService.
				if (deviceid.length() < 12) {
					Toast.makeText(this, "警告！硬件不兼容，请退出。", Toast.LENGTH_SHORT).show();
					return;
				}
				String imei = null;
				try {
					// Keeps the first 12 characters; a 15-digit ID yields its first 12 digits.
					imei = deviceid.substring(0, 12);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (imei == null || imei.length() != 12) {
					Toast.makeText(this, "警告！硬件不兼容，请退出。", Toast.LENGTH_SHORT).show();
				}
				SharedPreferences.Editor ed = this.getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE).edit();
				ed.putString("local_phone_number", imei);
				String mLineNumber = mTelephonyMgr.getLine1Number();
				// The line number is saved only when it is non-empty.
				if (!StringUtil.isEmpty(mLineNumber)) 
					ed.putString("local_line_number", mLineNumber);
				ed.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached when an identifier was already stored, was just saved, or an exception was
		// caught above.
		startService(new Intent(this, SenderService.class));
	}

	// Xiaomi push credentials
	private static final String APP_ID = "YOUR_MIPUSH_APP_ID";
	private static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";
	public void pushActivity(Activity activity) {
		activityStack.push(activity);
	}

	/**
	 * Returns true only when the running-process list has an entry with this pid whose name equals
	 * the package name.
	 */
	private boolean shouldInit() {
		ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}

	public Activity currentActivity() {
		return activityStack.lastElement();
	}

	public void removeActivity() {
		activityStack.pop();
	}

	public void removeActivity(Activity activity) {
		if (activity != null)
			try {
				// Removes the first equal entry and does nothing if the activity is absent.
				activityStack.remove(activity);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	public void exit() {
		if (activityStack != null) {
			// Finishes each activity but leaves the stack unchanged; entries go away only through
			// the removeActivity methods.
			for (Activity activity : activityStack) {
				if (activity != null)
					activity.finish();
			}
		} else {
			return;
		}
	}

	public WindowManager getWindowManager() {
		return windowManager;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getStatusBarHeight() {
		return statusBarHeight;
	}

	public void setStatusBarHeight(int statusBarHeight) {
		this.statusBarHeight = statusBarHeight;
	}
}
