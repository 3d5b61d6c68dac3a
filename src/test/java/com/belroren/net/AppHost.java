package com.belroren.net;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.cjtx.framework.net.volley.RequestManager;
import com.cybetec.service.SenderService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import helloapp.HelloAppServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part that Android would play: a fresh helloapp stand-in on loopback with the JVM's
 * HTTP proxy pointed at it, a stored local number, and the app's own SenderService created and
 * handed to bindService.
 */
public final class AppHost {
	public static final String ME = "111111111111";
	public static HelloAppServer server;
	private static final Set<Object> pending = ConcurrentHashMap.newKeySet();
	private static boolean tracking;

	private AppHost() {
	}

	public static SenderService start() throws Exception {
		quiet();
		if (server != null)
			server.stop();
		server = HelloAppServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		resetServiceCaches();
		prefs().edit().clear().putString("local_phone_number", ME).commit();
		return bindService();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return app().getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE);
	}

	public static SenderService bindService() {
		SenderService service = Robolectric.buildService(SenderService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), SenderService.class), service.onBind(new Intent()));
		return service;
	}

	/** Posts JSON to the stand-in the way another phone would, and answers the reply. */
	public static String post(String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(
				"http://203.0.113.10:8080/helloapp/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs the main looper until the condition holds or 10 s pass. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/**
	 * Lets requests still under way reach the stand-in they were sent to before it is replaced
	 * (3 s at most: a reply whose delivery a finished test dropped never finishes).
	 */
	private static void quiet() throws InterruptedException {
		if (!tracking) {
			RequestManager.getRequestQueue().addRequestEventListener((request, event) -> {
				if (event == RequestQueue.RequestEvent.REQUEST_QUEUED)
					pending.add(request);
				else if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED
						|| event == RequestQueue.RequestEvent.REQUEST_FINISHED)
					pending.remove(request);
			});
			tracking = true;
		}
		long end = System.currentTimeMillis() + 3000;
		do
			Thread.sleep(50);
		while (!pending.isEmpty() && System.currentTimeMillis() < end);
	}

	/** The service keeps its lists in statics, which outlive one test in the same JVM. */
	private static void resetServiceCaches() throws Exception {
		for (String name : new String[] { "personInfoList", "friendList", "personCommentList",
				"personMessageList", "personTalkList", "nviDataList" }) {
			Field f = SenderService.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, new ArrayList<Object>());
		}
		for (String name : new String[] { "pageCount", "friendMode" }) {
			Field f = SenderService.class.getDeclaredField(name);
			f.setAccessible(true);
			f.setInt(null, name.equals("pageCount") ? 1 : 0);
		}
	}
}
