/* Stand-in for the Xiaomi push SDK: registration is only remembered, nothing is sent. */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

	private static String mAppId;
	private static int mRegisterCount;

	private MiPushClient() {
	}

	public static synchronized void registerPush(Context context, String appId, String appKey) {
		mAppId = appId;
		mRegisterCount++;
	}

	/** The appId of the last registerPush, or null before the first. */
	public static synchronized String getRegisteredAppId() {
		return mAppId;
	}

	public static synchronized int getRegisterCount() {
		return mRegisterCount;
	}
}
