/*
 * Drives the two location screens under Robolectric against the server started by AppHost.start(),
 * which every test calls first. Track tests post positions with sendnvi, open
 * MultyLocationActivity through track, and inspect the markers, polylines, camera and map type of
 * the AMap read from its MapView. IP tests type into the search field through search, then read
 * toasts, the latest alert and the activity's private IpSearchUrl. Main-looper time is moved on
 * explicitly with idle, so five-second timeouts are reached at once, while AppHost.waitFor polls
 * for answers that arrive off the main thread.
 */
package com.cybetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.amap.api.location.core.CoordinateConvert;
import com.amap.api.location.core.GeoPoint;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.belroren.net.AppHost;
import com.belroren.net.R;
import com.cybetec.service.GetDBKeyResp;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** MultyLocationActivity (a person's track) and IPLocationActivity (IP and lat/lng lookup). */
@RunWith(RobolectricTestRunner.class)
public class LocationScreensTest {
	/**
	 * BOB is the asset id whose track is posted and requested. RETRY is the exact message of the
	 * alert that follows five seconds without a position, as compared by alertShowing.
	 */
	private static final String BOB = "222222222222", RETRY = "获取位置失败，是否重试一次?";

	/**
	 * Moves the main looper's clock forward by ms and runs everything due up to then; idle(0) runs
	 * only what is already queued. It is package-visible because VideoAndProfileTest imports it
	 * statically.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Works for either screen, since both are expected to hold a MapView with id map.
	 */
	private static AMap map(Activity a) {
		return ((MapView) a.findViewById(R.id.map)).getMap();
	}

	/**
	 * Only the most recent alert is examined, so an older alert that is still showing is not seen.
	 * The result is false when no alert was made, when the latest one is dismissed, or when its
	 * message differs. String.valueOf turns a null message into "null" rather than throwing.
	 */
	private static boolean alertShowing(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
	}

	/** The point is the GPS position converted to map coordinates (and not left as it was). */
	private static void assertAt(double lat, double lng, LatLng p) {
		// E6 values are micro-degrees, so multiplying by 1e-6 gives degrees to compare with the
		// LatLng.
		GeoPoint g = CoordinateConvert.fromGpsToAMap(lat, lng);
		// Requires the conversion to move the latitude by more than 1e-4 degrees; without this, an
		// unconverted point could also pass the two equality checks below.
		assertTrue(Math.abs(g.getLatitudeE6() * 1e-6 - lat) > 1e-4);
		assertEquals(g.getLatitudeE6() * 1e-6, p.latitude, 1e-9);
		assertEquals(g.getLongitudeE6() * 1e-6, p.longitude, 1e-9);
	}

	/**
	 * Posts a position for BOB as that phone would. Latitude and longitude are inserted unescaped
	 * into the JSON, so they must not contain quotes.
	 */
	private static void sendnvi(String lat, String lng) throws Exception {
		AppHost.post("sendnvi", "{\"assetId\":\"" + BOB + "\",\"latitude\":\"" + lat + "\",\"longtitude\":\"" + lng + "\"}");
	}

	/**
	 * With only a header, the screen has to fetch the track itself. Passing data supplies nvi_data
	 * ("lat,lng") and nvi_time together, and data[1] is read whenever any data is given, so a
	 * single element throws ArrayIndexOutOfBoundsException. setup() runs the screen through
	 * create, start and resume.
	 */
	private static ActivityController<MultyLocationActivity> track(String header, String... data) {
		Intent i = new Intent(AppHost.app(), MultyLocationActivity.class).putExtra("com.belroren.net.nvi_header", header);
		if (data.length > 0)
			i.putExtra("nvi_data", data[0]).putExtra("com.belroren.net.nvi_time", data[1]);
		return Robolectric.buildActivity(MultyLocationActivity.class, i).setup();
	}

	/**
	 * Two posted points must give three markers and a two-point line. The first marker sits at the
	 * later point, and the camera is centred on the later longitude. Five more seconds of idling
	 * prove that a track which arrived keeps the retry alert away.
	 */
	@Test
	public void trackShowsMarkersLineAndLastPointTitledWithItsTime() throws Exception {
		AppHost.start();
		sendnvi("39.90", "116.40");
		sendnvi("39.95", "116.45");
		MultyLocationActivity a = track(BOB).get();
		AMap map = map(a);
		// The track comes over the network off the main thread, so the test polls instead of
		// checking once.
		assertTrue(AppHost.waitFor(() -> map.getMarkers().size() == 3));
		assertEquals(1, map.getPolylines().size());
		assertEquals(2, map.getPolylines().get(0).getPoints().size());
		assertEquals(116.45, map.getCameraTarget().longitude, 1e-9);
		Marker regeo = map.getMarkers().get(0);
		assertEquals(39.95, regeo.getPosition().latitude, 1e-9);
		// get(1) is the later point. Its title is the stored time with "20" prepended; for
		// example, 24-05-01 08:00:00 becomes 2024-05-01 08:00:00, as the next test checks for
		// given data.
		assertEquals("20" + AppHost.server.track(BOB).get(1).time, regeo.getTitle());
		idle(5000);
		assertFalse(alertShowing(RETRY));

		// Each click on checkBox1 flips between satellite and normal map types, so two clicks
		// return to normal.
		a.findViewById(R.id.checkBox1).performClick();
		assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
		a.findViewById(R.id.checkBox1).performClick();
		assertEquals(AMap.MAP_TYPE_NORMAL, map.getMapType());
	}

	@Test
	public void absentTrackToastsAndGivenPointIsConverted() throws Exception {
		AppHost.start();
		ActivityController<MultyLocationActivity> none = track("333333333333");
		assertTrue(AppHost.waitFor(() -> "对方设置了隐身或没有开启定位服务，无法获取位置信息。".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, map(none.get()).getMarkers().size());
		idle(5000);
		assertFalse(alertShowing(RETRY));
		none.pause().stop().destroy();

		MultyLocationActivity a = track("888888888888", "39.90,116.40", "24-05-01 08:00:00").get();
		assertEquals(2, map(a).getMarkers().size());
		assertEquals(1, map(a).getPolylines().size());
		assertAt(39.90, 116.40, map(a).getMarkers().get(0).getPosition());
		assertEquals("2024-05-01 08:00:00", map(a).getMarkers().get(0).getTitle());
	}

	/**
	 * The proxy port is pointed at a port that was bound and then closed by try-with-resources, so
	 * requests through it cannot connect. The retry alert must be absent at 4900 ms of looper time
	 * and present at 5000. After the port is restored and a point is posted, pressing the positive
	 * button has to fetch again, giving the two markers a one-point track shows.
	 */
	@Test
	public void silenceForFiveSecondsOffersRetryThatAsksAgain() throws Exception {
		AppHost.start();
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
		}
		MultyLocationActivity a = track(BOB).get();
		idle(4900);
		assertFalse(alertShowing(RETRY));
		idle(100);
		assertTrue(alertShowing(RETRY));

		System.setProperty("http.proxyPort", port);
		sendnvi("39.90", "116.40");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitFor(() -> map(a).getMarkers().size() == 2));
	}

	@Test
	public void retryBeforeTheServiceConnectsWaitsAgain() throws Exception {
		AppHost.start();
		Screens.serviceNotConnected();
		track(BOB);
		idle(5000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(5000);
		assertTrue(alertShowing(RETRY));
	}

	// ---------------------------------------------------------------- IPLocationActivity

	/** Types text, clicks search, runs what the click queued and answers the toast it showed. */
	private static String search(Activity a, String text) {
		((EditText) a.findViewById(R.id.iptext_edit)).setText(text);
		// Toasts are reset first, so a null result means the click showed no toast at all.
		ShadowToast.reset();
		a.findViewById(R.id.search_button).performClick();
		// idle(0) runs what the click posted to the main looper without moving the clock.
		idle(0);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String field(Activity a) {
		return ((EditText) a.findViewById(R.id.iptext_edit)).getText().toString();
	}

	@Test
	public void knownIpShowsAddressMarkerWithAccuracy() throws Exception {
		AppHost.start();
		IPLocationActivity a = Robolectric.buildActivity(IPLocationActivity.class).setup().get();
		// ReflectionHelpers reads the private field. Polling is needed because the value comes
		// from a network answer.
		assertTrue(AppHost.waitFor(() -> "http://203.0.113.10:8080/helloapp/ipsearch".equals(
				ReflectionHelpers.getField(a, "IpSearchUrl"))));
		GetDBKeyResp urlOnly = new GetDBKeyResp(); // an answer that names no domain
		urlOnly.setData(new GetDBKeyResp.Data());
		urlOnly.getData().setList(List.of("http://203.0.113.10:8080/helloapp/ipsearch2"));
		a.onResponse(urlOnly);
		assertEquals("http://203.0.113.10:8080/helloapp/ipsearch2", ReflectionHelpers.getField(a, "IpSearchUrl"));

		// Null means the well-formed address drew no toast and the search went ahead.
		assertNull(search(a, "192.0.2.77"));
		AMap map = map(a);
		assertTrue(AppHost.waitFor(() -> map.getMarkers().size() == 1));
		Marker m = map.getMarkers().get(0);
		assertEquals("北京市东城区 (Beijing, sample)", m.getTitle());
		assertAt(39.9042, 116.4074, m.getPosition());
		map.clickMarker(m);
		assertEquals("精度:5000米", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.checkBox1).performClick();
		assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
		a.onBackPressed();
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void ipSearchRefusesBadInputUnknownIpAndSearchesWithinThreeMinutes() throws Exception {
		AppHost.start();
		IPLocationActivity a = Robolectric.buildActivity(IPLocationActivity.class).setup().get();
		assertEquals("输入不能为空", search(a, ""));
		assertEquals("IP地址格式不正确", search(a, "192.0.2"));
		assertEquals("", field(a));

		assertNull(search(a, "8.8.8.8"));
		assertTrue(AppHost.waitFor(() -> alertShowing("查询位置失败,请上百度查询")));
		assertEquals("由于配额有限，请3分钟后再查询", search(a, "192.0.2.77"));
		// ip_search_number is read here as whole minutes since the epoch (currentTimeMillis /
		// 60000). Storing now minus 3 makes the last search look three minutes old, which must let
		// the next search through and produce one marker.
		AppHost.prefs().edit().putLong("ip_search_number", System.currentTimeMillis() / 60000 - 3).commit();
		assertNull(search(a, "192.0.2.77"));
		assertTrue(AppHost.waitFor(() -> map(a).getMarkers().size() == 1));
	}

	@Test
	public void latLngModeConvertsPointAndRefusesZeroOrMalformed() throws Exception {
		AppHost.start();
		IPLocationActivity a = Robolectric.buildActivity(IPLocationActivity.class).setup().get();
		a.findViewById(R.id.switch_mode).performClick();
		assertEquals("已切换成经纬度查询模式", ShadowToast.getTextOfLatestToast());

		assertNull(search(a, "31.2304,121.4737"));
		Marker m = map(a).getMarkers().get(0);
		assertAt(31.2304, 121.4737, m.getPosition());
		map(a).clickMarker(m);
		assertNull(ShadowToast.getTextOfLatestToast());
		for (String bad : new String[] { "31.2304,0", "31.2304,abc", "31.2304" }) {
			// The first argument names the failing input in the assertion message.
			assertEquals(bad, "请输入正确的经纬度格式:xxx,xxx", search(a, bad));
			assertEquals("", field(a));
		}
		assertEquals(1, map(a).getMarkers().size());
	}
}
