/*
 * Robolectric tests that step SenderService's timed loops by advancing the main looper's clock.
 * They check the effects through shadows of the location manager, media player, service and app
 * context, and through AppHost's server. Reflection reads the private fields mPlayer and listener.
 * startService grants location permission and enables GPS before onStartCommand, so the service's
 * location requests can register. The static wifiState outlives each service, so tearDown resets
 * it.
 */
package com.cybetec.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.belroren.net.AppHost;
import com.belroren.net.CWApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/** SenderService's own loops, receivers, music, shutdown and helpers. */
@RunWith(RobolectricTestRunner.class)
public class SenderServiceLoopsTest {
	/**
	 * Registered with ShadowMediaPlayer so that a player given this source can prepare. The music
	 * test also asserts that the service uses exactly this source.
	 */
	private static final String MUSIC = "http://203.0.113.10:8080/helloapp/store/bgmusic.mp3";

	/**
	 * Its shadow records the GPS requests that locating() inspects, and it delivers the fixes that
	 * feed() simulates.
	 */
	private final LocationManager locations = AppHost.app().getSystemService(LocationManager.class);

	@After
	public void tearDown() {
		// wifiState is static: a true value left by one test would let music play in the next.
		SenderService.wifiState = false;
	}

	private static void idle(int seconds) {
		// Runs every task posted up to that many seconds ahead without real waiting, which is how
		// the tests step the service's periodic loops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Gives what the app may have sent half a second to arrive, for checks that nothing came. */
	private static void settle() throws InterruptedException {
		// 25 rounds of 20 ms give about 500 ms of real time. The sleeps let work on other threads
		// post back before the next idle runs it, so a later "nothing arrived" check is
		// meaningful.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static ISenderService binder(SenderService service) {
		// Uses the same AIDL interface the screens call, not the service object directly.
		return ISenderService.Stub.asInterface(service.onBind(new Intent()));
	}

	private static Field field(String name) throws NoSuchFieldException {
		Field f = SenderService.class.getDeclaredField(name);
		// setAccessible lets the tests read and replace private fields; player() passes null to
		// get because mPlayer is static.
		f.setAccessible(true);
		return f;
	}

	/** The service's static player (private, no accessor). */
	private static MediaPlayer player() {
		try {
			return (MediaPlayer) field("mPlayer").get(null);
		} catch (ReflectiveOperationException e) {
			// Rethrown unchecked so that player() can be used inside waitFor lambdas.
			throw new AssertionError(e);
		}
	}

	/** A service as the system runs it: started, with location permission and GPS on. */
	private SenderService startService() throws Exception {
		SenderService service = AppHost.start();
		// Permission and provider are set before onStartCommand so that the service's later GPS
		// request can be registered with the shadow.
		shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		service.onStartCommand(new Intent(AppHost.app(), SenderService.class), 0, 1);
		return service;
	}

	private boolean locating() {
		// True while any GPS update request is registered; it goes false again when the service
		// removes its request.
		return !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
	}

	private static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private void feed(Location l) {
		// The requests are registered on the main looper, so idle() is needed to run the listener
		// callbacks.
		shadowOf(locations).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void login(String number) {
		// commit writes synchronously, so the service sees the change on its next check; the tests
		// use an empty number as logged out.
		AppHost.prefs().edit().putString("local_phone_number", number).commit();
	}

	@Test
	public void locationCycleUploadsValidFixesWhileLoggedIn() throws Exception {
		SenderService service = startService();
		// The test expects no location request 3 s after start but one at 4 s.
		idle(3);
		assertFalse(locating());
		idle(1);
		assertTrue(locating());

		// Three fixes that must not be uploaded: one at latitude 0.5, one arriving as an
		// AMapLocation with error code 12, and one made while logged out. Only the fourth (39.9,
		// 116.4) should reach the server.
		feed(fix(0.5, 116.4));
		((AMapLocationListener) field("listener").get(service)).onLocationChanged(
				new AMapLocation(fix(39.8, 116.3), 12));
		login("");
		feed(fix(40.0, 116.5));
		login(AppHost.ME);
		feed(fix(39.9, 116.4));
		assertTrue(AppHost.waitFor(() -> AppHost.server.track(AppHost.ME).size() > 0));
		// settle gives any late uploads time to arrive, so size 1 shows the other fixes were
		// dropped.
		settle();
		List<helloapp.Location> track = AppHost.server.track(AppHost.ME);
		assertEquals(1, track.size());
		assertEquals("39.9", track.get(0).latitude);
		assertEquals("116.4", track.get(0).longtitude);

		// Counted from the upload: the request is gone within 15 s, is still absent at 119 s, and
		// the next cycle requests again at 120 s.
		idle(15);
		assertFalse(locating());
		idle(104);
		assertFalse(locating());
		idle(1);
		assertTrue(locating());
	}

	@Test
	public void messagePollRunsEvery180SecondsOnlyWhileLoggedIn() throws Exception {
		String hello = "{\"fromId\":\"222222222222\",\"toId\":\"" + AppHost.ME + "\",\"contentBody\":\"hi\"}";
		startService();
		AppHost.post("sendcomment", hello);
		// The first poll is expected within 10 s of start.
		idle(10);
		assertTrue(AppHost.waitFor(() -> SenderService.getPersonMessageList().size() == 1));

		AppHost.post("sendcomment", hello);
		idle(180);
		assertTrue(AppHost.waitFor(() -> SenderService.getPersonMessageList().size() == 2));

		// While logged out, the poll fetches nothing. Even 400 s after logging in again the third
		// message is not fetched, so the loop is expected not to resume on its own.
		login("");
		AppHost.post("sendcomment", hello);
		idle(180);
		login(AppHost.ME);
		idle(400);
		settle();
		assertEquals(2, SenderService.getPersonMessageList().size());
	}

	@Test
	public void backgroundMusicLoopsOnlyOnWifiUntilStoppedAndPlaysAgainFromANewService() throws Exception {
		SenderService first = AppHost.start();
		ISenderService service = binder(first);
		// Duration 1000 ms and no preparation delay, so idle(3) later runs past the end of the
		// track.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MUSIC), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Clears a player left by an earlier test so that assertNull judges this call alone.
		field("mPlayer").set(null, null);

		// wifiState is still false here, so no player may be created.
		service.playbackMusic();
		settle();
		assertNull(player());

		SenderService.wifiState = true;
		service.playbackMusic();
		// Polled because the player and its completion listener appear some time after the call.
		assertTrue(AppHost.waitFor(() -> player() != null
				&& shadowOf(player()).getOnCompletionListener() != null));
		MediaPlayer p = player();
		assertEquals(DataSource.toDataSource(MUSIC), shadowOf(p).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(p).getState());
		idle(3);
		// Still STARTED after three 1 s track lengths, so playback has looped.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(p).getState());

		service.stopbackMusic();
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(p).getState());

		first.onDestroy();
		binder(AppHost.bindService()).playbackMusic();
		// A new service must build a new player rather than reuse the stopped one p.
		assertTrue(AppHost.waitFor(() -> player() != p && player() != null
				&& shadowOf(player()).getState() == ShadowMediaPlayer.State.STARTED));
	}

	@Test
	public void shutdownStopsServiceAMinuteLaterUnlessLoginComesAndExitEndsTheLoops() throws Exception {
		SenderService service = startService();
		ISenderService binder = binder(service);
		binder.shutdownApp();
		// shutdownApp schedules a stop 60 s later; a login at 30 s cancels it, so nothing stops by
		// 90 s.
		idle(30);
		binder.login(1);
		idle(60);
		assertFalse(shadowOf(service).isStoppedBySelf());
		binder.shutdownApp();
		// A second shutdown with no login stops at exactly 60 s: not at 59 s, yes at 60 s.
		idle(59);
		assertFalse(shadowOf(service).isStoppedBySelf());
		idle(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Robolectric only records stopSelf, so onDestroy is called by hand.
		service.onDestroy();

		service = startService();
		// exit comes at 3 s, before the 4 s location start. After 600 s there is no request and
		// the server has no person for ME, so no upload ever happened.
		idle(3);
		binder(service).exit();
		idle(600);
		settle();
		assertFalse(locating());
		assertNull(AppHost.server.person(AppHost.ME));
	}

	@Test
	public void screenOffFinishesScreensAndWifiBroadcastsSetStateUntilDestroyed() throws Exception {
		SenderService service = AppHost.start();
		Activity screen = Robolectric.buildActivity(Activity.class).create().get();
		CWApplication.getInstance().pushActivity(screen);
		try {
			AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			// A screen-on within 4 s cancels the pending finish; a screen-off left alone finishes
			// the screen within 5 s.
			idle(4);
			AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
			idle(10);
			assertFalse(screen.isFinishing());
			AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			idle(5);
			assertTrue(screen.isFinishing());

			// Robolectric arguments: detailed state, type, subtype, available, state.
			NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			AppHost.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
					.putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
			// wifiState turns true only between 1 and 2 s after the broadcast, not at once.
			idle(1);
			assertFalse(SenderService.wifiState);
			idle(1);
			assertTrue(SenderService.wifiState);
			AppHost.app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
					.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
			idle(2);
			assertFalse(SenderService.wifiState);

			// After onDestroy both receivers must ignore broadcasts: the new screen stays open and
			// wifiState stays false.
			service.onDestroy();
			Activity next = Robolectric.buildActivity(Activity.class).create().get();
			CWApplication.getInstance().pushActivity(next);
			AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			AppHost.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
					.putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
			idle(6);
			assertFalse(next.isFinishing());
			assertFalse(SenderService.wifiState);
			CWApplication.getInstance().removeActivity(next);
		} finally {
			// CWApplication's activity stack is shared, so screens are removed even if an
			// assertion fails.
			CWApplication.getInstance().removeActivity(screen);
		}
	}

	@Test
	public void helpersKeepTheirDocumentedBehaviour() throws Exception {
		SenderService service = AppHost.start();
		// Arguments go longitude, latitude, longitude, latitude. One degree along a meridian is
		// about 111199 m; one degree of longitude at latitude 60 is half that (cos 60 = 0.5),
		// about 55599 m; tolerance 1 m.
		assertEquals(111199, service.getDistance(116.0, 39.0, 116.0, 40.0), 1);
		assertEquals(55599, service.getDistance(0, 60, 1, 60), 1);

		ActivityManager am = AppHost.app().getSystemService(ActivityManager.class);
		String name = SenderService.class.getName();
		// Matched against the ActivityManager's running services: the empty list gives false, the
		// listed class gives true, and an unlisted name gives false.
		assertFalse(service.isServiceWork(AppHost.app(), name));
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(AppHost.app(), name);
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
		list.add(running);
		shadowOf(am).setServices(list);
		assertTrue(service.isServiceWork(AppHost.app(), name));
		assertFalse(service.isServiceWork(AppHost.app(), "com.cybetec.service.Other"));

		File dir = Files.createTempDirectory("copy").toFile();
		File from = new File(dir, "a.mp4"), to = new File(dir, "b.mp4");
		Files.write(from.toPath(), new byte[3000]);
		service.copyFile(from.getPath(), to.getPath());
		assertEquals(3000, to.length());
		Files.write(to.toPath(), new byte[] { 7 });
		// A missing source must leave the existing 1-byte target untouched and throw nothing.
		service.copyFile(new File(dir, "missing").getPath(), to.getPath());
		assertEquals(1, to.length());
	}
}
