/*
 * Drives CommentsHallActivity against the local HelloAppServer. Talks are posted to the server
 * first, then the hall is built and waited on until its list holds one row per talk. The tests
 * cover row contents, background music while wifiState is true, picking up a later talk, sending a
 * talk, the private-message dialog, refusals of bad targets and texts, back presses, and polling
 * while the service is not connected. SenderService keeps wifiState and its player in statics that
 * outlive a test, so musicOff resets both after each test.
 */
package com.cybetec.activity;

import static com.cybetec.activity.Screens.ALICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;

import com.baidu.mobads.InterstitialAd;
import com.belroren.net.AppHost;
import com.belroren.net.R;
import com.cybetec.service.SenderService;

import helloapp.HelloAppServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The message hall. */
@RunWith(RobolectricTestRunner.class)
public class CommentsHallTest {

	/** The service's background player (static), put back to none after each test. */
	private static Field player() throws Exception {
		// mPlayer is private and static, so it is reached by reflection and read and written with
		// a null target.
		Field f = SenderService.class.getDeclaredField("mPlayer");
		f.setAccessible(true);
		return f;
	}

	@After
	public void musicOff() throws Exception {
		SenderService.wifiState = false;
		// The player is released before the field is cleared, since afterwards nothing refers to
		// it.
		if (player().get(null) != null)
			((MediaPlayer) player().get(null)).release();
		player().set(null, null);
	}

	/**
	 * Arguments come in pairs of asset id and content. hall(ALICE, "hello hall") posts one talk
	 * and waits for one row, and an odd count throws on talks[i + 1].
	 */
	private static CommentsHallActivity hall(String... talks) throws Exception {
		for (int i = 0; i < talks.length; i += 2)
			AppHost.post("sendtalk", "{\"assetId\":\"" + talks[i] + "\",\"content\":\"" + talks[i + 1] + "\"}");
		CommentsHallActivity a = Robolectric.buildActivity(CommentsHallActivity.class).setup().get();
		assertTrue(AppHost.waitFor(() -> rows(a) == talks.length / 2));
		return a;
	}

	private static int rows(CommentsHallActivity a) {
		// Returns -1 until an adapter exists, so waiting for 0 rows cannot pass before the list
		// has loaded.
		return a.getListView().getAdapter() == null ? -1 : a.getListView().getAdapter().getCount();
	}

	/**
	 * Matches only talks from ME with exactly this content, so finding "my talk" shows that " my
	 * talk " was trimmed before it was sent.
	 */
	private static boolean talked(String content) {
		for (HelloAppServer.Talk t : AppHost.server.talks())
			if (t.assetId.equals(AppHost.ME) && t.content.equals(content))
				return true;
		return false;
	}

	@Test
	public void hallShowsTalksSendsAndOpensPrivateMessages() throws Exception {
		AppHost.start();
		Screens.person(ALICE, "Alice");
		// Wifi is on and the music URL is registered with a 1000 ms duration and no preparation
		// delay, so the shadow player can prepare and start.
		SenderService.wifiState = true;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://203.0.113.10:8080/helloapp/store/bgmusic.mp3"),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		CommentsHallActivity a = hall(ALICE, "hello hall");
		View root = a.getWindow().getDecorView();
		ListView list = a.getListView();

		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Alice", Screens.text(row, R.id.list_talk_title));
		assertEquals("hello hall", Screens.text(row, R.id.list_talk_content));
		assertTrue(Screens.idleUntil(() -> player().get(null) != null && ((MediaPlayer) player().get(null)).isPlaying()));
		// Posted after the hall is open; the second row must appear without rebuilding the
		// activity.
		AppHost.post("sendtalk", "{\"assetId\":\"" + ALICE + "\",\"content\":\"anyone?\"}");
		assertTrue(Screens.idleUntil(() -> rows(a) == 2));

		Screens.type(root, R.id.et_1, R.id.iv_1, " my talk ");
		assertTrue(AppHost.waitFor(() -> talked("my talk")));
		assertEquals("", Screens.text(root, R.id.et_1));

		// Row 0 opens a dialog headed with Alice's nickname. Sending "psst" records one message
		// addressed to ALICE and closes the dialog.
		list.performItemClick(null, 0, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Alice", Screens.text(d.getWindow().getDecorView(), R.id.tv_header_nick));
		Screens.type(d.getWindow().getDecorView(), R.id.edit_msg, R.id.btn_nvi_msg, "psst");
		assertTrue(AppHost.waitFor(() -> AppHost.server.messages().size() == 1));
		assertEquals(ALICE + " psst", AppHost.server.messages().get(0).toId + " " + AppHost.server.messages().get(0).contentBody);
		assertFalse(d.isShowing());

		// Each click on checkBox1 flips the list between invisible and visible.
		a.findViewById(R.id.checkBox1).performClick();
		assertEquals(View.INVISIBLE, list.getVisibility());
		a.findViewById(R.id.checkBox1).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());

		// The first back press loads one interstitial and stays put. The second opens
		// KnockingSenderActivity and finishes the hall.
		int loads = InterstitialAd.getTotalLoadCount();
		a.onBackPressed();
		assertEquals(loads + 1, InterstitialAd.getTotalLoadCount());
		assertNull(shadowOf(a).getNextStartedActivity());
		a.onBackPressed();
		Screens.started(a, KnockingSenderActivity.class);
		assertTrue(a.isFinishing());
	}

	@Test
	public void hallPollsOnWhileTheServiceIsNotConnected() throws Exception {
		AppHost.start();
		Screens.serviceNotConnected();
		CommentsHallActivity a = Robolectric.buildActivity(CommentsHallActivity.class).setup().get();
		// Six seconds of looper time pass with the service unconnected, and the activity must
		// still be open.
		LocationScreensTest.idle(6000);
		assertFalse(a.isFinishing());
	}

	@Test
	public void hallRefusesBadTargetsAndTexts() throws Exception {
		AppHost.start();
		// Three rows: a 5-digit id, "777777777777" and ME. Clicking either of the first two only
		// toasts and opens no dialog.
		CommentsHallActivity a = hall("12345", "short id", "777777777777", "system", AppHost.ME, "mine");
		View root = a.getWindow().getDecorView();
		for (int i = 0; i < 2; i++) {
			ShadowToast.reset();
			a.getListView().performItemClick(null, i, i);
			assertEquals("不能给他留言。", ShadowToast.getTextOfLatestToast());
			assertNull(ShadowDialog.getLatestDialog());
		}
		// The row from ME does open a dialog. There a blank text and a message to oneself are both
		// refused, and the dialog stays open.
		a.getListView().performItemClick(null, 2, 2);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		Screens.type(dialog, R.id.edit_msg, R.id.btn_nvi_msg, "  ");
		assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
		Screens.type(dialog, R.id.edit_msg, R.id.btn_nvi_msg, "hi me");
		assertEquals("不能给自己留言。", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// A 120-character talk is refused, and so is a talk sent while no local number is stored.
		// The server still holds only the 3 seeded talks and no messages. Once the number is back,
		// 119 characters go through.
		Screens.type(root, R.id.et_1, R.id.iv_1, "x".repeat(120));
		AppHost.prefs().edit().remove("local_phone_number").commit();
		Screens.type(root, R.id.et_1, R.id.iv_1, "no number");
		Screens.quiet();
		assertEquals(3, AppHost.server.talks().size());
		assertTrue(AppHost.server.messages().isEmpty());
		AppHost.prefs().edit().putString("local_phone_number", AppHost.ME).commit();
		Screens.type(root, R.id.et_1, R.id.iv_1, "x".repeat(119));
		assertTrue(AppHost.waitFor(() -> talked("x".repeat(119))));
	}
}
