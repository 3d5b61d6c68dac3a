/*
 * Robolectric tests that call SenderService through its AIDL binder and check the outcome in three
 * places: AppHost's server, the service's static lists, and the broadcasts it sends. A
 * RequestQueue event listener records the last path segment of each Volley request when it is
 * queued and when its reply has been handled. With that record, answered() can wait for replies
 * and tests can prove that invalid calls send nothing. Broadcasts are matched by action under the
 * com.belroren.net. prefix and read from the app's shadow.
 */
package com.cybetec.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.belroren.net.AppHost;
import com.cjtx.framework.net.volley.RequestManager;

import helloapp.Person;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The service's network jobs through the binder the screens use, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SenderServiceNetworkTest {
	/**
	 * Twelve-digit ids; the tests treat other lengths as invalid, for the local number and for a
	 * target alike.
	 */
	private static final String ME = AppHost.ME, BOB = "222222222222", CAROL = "333333333333";
	private ISenderService s;
	/** Paths of the requests the app queued and of those whose reply it has handled. */
	private final List<String> queued = new CopyOnWriteArrayList<>(), handled = new CopyOnWriteArrayList<>();
	/**
	 * The lists are filled by queue callbacks while the test thread reads them, hence
	 * copy-on-write lists. A URL ending in "/helloapp/login" records "login".
	 */
	private final RequestQueue.RequestEventListener spy = (request, event) -> {
		String op = request.getUrl().substring(request.getUrl().lastIndexOf('/') + 1);
		if (event == RequestQueue.RequestEvent.REQUEST_QUEUED)
			queued.add(op);
		else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED)
			handled.add(op);
	};

	@Before
	public void setUp() throws Exception {
		s = ISenderService.Stub.asInterface(AppHost.start().onBind(new Intent()));
		// Each test gets a fresh service and binder, and the spy sees every request made through
		// the binder.
		RequestManager.getRequestQueue().addRequestEventListener(spy);
	}

	@After
	public void tearDown() {
		// Removed so that a later test's requests do not land in this instance's lists.
		RequestManager.getRequestQueue().removeRequestEventListener(spy);
	}

	@Test
	public void loginPagesSearchAndListAnyOne() throws Exception {
		// The ids run from 222222222211 to 222222222222 (10 + i, i = 1..12); the last one,
		// nickname n12, is BOB.
		for (int i = 1; i <= 12; i++)
			AppHost.post("updatearchive", "{\"assetId\":\"2222222222" + (10 + i) + "\",\"nickName\":\"n" + i + "\"}");
		s.login(1);
		// Twelve people at 10 per page: page 1 holds 10, pageCount is 2, and page 2 holds 2.
		assertTrue(AppHost.waitFor(() -> SenderService.getPersonInfoList().size() == 10));
		assertEquals(2, SenderService.getPageCount());
		// One update_person_data broadcast is expected per handled list reply.
		assertEquals(1, sent("update_person_data"));
		s.login(2);
		assertTrue(AppHost.waitFor(() -> SenderService.getPersonInfoList().size() == 2));
		s.doSearch("", "n12", "", "", "", "", "");
		assertTrue(AppHost.waitFor(() -> SenderService.getPersonInfoList().size() == 1));
		assertEquals("222222222222", SenderService.getPersonInfoList().get(0).getAssetId());
		assertEquals(2, SenderService.getPageCount()); // page count 1 of the search does not shrink it
		assertEquals(3, sent("update_person_data"));

		s.listAnyOne();
		// listAnyOne's request is only expected after the main looper has run for 1.5 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(AppHost.waitFor(() -> SenderService.getPersonInfoList().size() == 10));
		// The exact order shows that doSearch goes to "search" and that no other request was made.
		assertEquals(List.of("login", "login", "search", "listanyone"), queued);
		assertEquals(4, sent("update_person_data"));
	}

	@Test
	public void friendListIsReplacedOnlyByALongerOne() throws Exception {
		s.addToFriend(ME, BOB);
		s.addToFriend(ME, CAROL);
		assertTrue(AppHost.waitFor(() -> AppHost.server.person(ME) != null
				&& AppHost.server.person(ME).friends.size() == 2));
		s.myfriend(1);
		assertTrue(AppHost.waitFor(() -> SenderService.getFriendList().size() == 2));
		// A friend reply fills the friend list only; the person list stays empty.
		assertTrue(SenderService.getPersonInfoList().isEmpty());

		s.deleteFriend(CAROL);
		// Waits for the server to apply the delete before checking the friends there.
		answered("deletefriend", 1);
		assertEquals(List.of(BOB), new ArrayList<>(AppHost.server.person(ME).friends));
		s.myfriend(1);
		// The second friend reply holds 1 entry, fewer than the 2 held locally, so the local list
		// is kept.
		answered("friend", 2);
		assertEquals(2, SenderService.getFriendList().size());
	}

	@Test
	public void praiseFeatureArchiveAndHiding() throws Exception {
		s.praise(BOB);
		// This id is not 12 characters, so no request may go out (checked at the end).
		s.praise("22222");
		s.sendFeautre(BOB, "kind", "1");
		s.updateArchive("Li", "Lily", "京", "Haidian", "Xibei", "tea", "13800000000");
		answered("updatearchive", 1);
		// sendFeautre's request goes to "adder3".
		answered("adder3", 1);
		answered("praise", 1);
		Person bob = AppHost.server.person(BOB), me = AppHost.server.person(ME);
		assertEquals(1, bob.praise);
		assertEquals("kind", bob.feature);
		// The seventh updateArchive argument lands in the server's commentCounts.
		assertArrayEquals(new String[] { "Li", "Lily", "京", "Haidian", "Xibei", "tea", "13800000000" },
				new String[] { me.name, me.nick, me.province, me.city, me.county, me.wantFind, me.commentCounts });

		s.hideLocation(true);
		// me is the server's own Person object, so polling its flag sees the change.
		assertTrue(AppHost.waitFor(() -> me.hidden));
		s.getHideState();
		answered("hideState", 1);
		s.hideLocation(false);
		assertTrue(AppHost.waitFor(() -> !me.hidden));
		assertEquals(1, Collections.frequency(queued, "praise")); // not a 12-character id: not sent
	}

	@Test
	public void messagesSendListUnreadAndComments() throws Exception {
		String long400 = "x".repeat(400);
		// Rejected: 401 characters, a 4-digit id, blank text. Sent: "hello" and exactly 400
		// characters, so 2 messages.
		s.sendMessage(long400 + "x", BOB, 0);
		s.sendMessage("hi", "2222", 0);
		s.sendMessage("   ", BOB, 0);
		s.sendMessage("hello", BOB, 0);
		s.sendMessage(long400, BOB, 0);
		answered("sendcomment", 2);
		assertEquals(2, AppHost.server.messages().size());
		assertEquals(ME, AppHost.server.messages().get(0).fromId);

		AppHost.post("sendcomment", "{\"fromId\":\"" + BOB + "\",\"toId\":\"" + ME + "\",\"contentBody\":\"hey\"}");
		s.listMessage();
		assertTrue(AppHost.waitFor(() -> SenderService.getPersonMessageList().size() == 3));
		assertEquals(1, sent("update_message_data"));
		// After BOB's message the received count becomes 1 and the unread string gains "-" plus
		// the sender id.
		assertEquals(1, AppHost.prefs().getInt("local_phone_rec_message", 0));
		assertEquals("-" + BOB, AppHost.prefs().getString("local_phone_unread_message", ""));
		s.listMessage();
		answered("listmessage", 2);
		assertEquals(1, sent("update_message_data")); // same size: nothing changes

		AppHost.post("sendcomment", "{\"fromId\":\"" + CAROL + "\",\"toId\":\"" + ME + "\",\"contentBody\":\"yo\"}");
		s.listMessage();
		assertTrue(AppHost.waitFor(() -> sent("update_message_data") == 2));
		assertEquals(4, SenderService.getPersonMessageList().size());
		assertEquals(2, AppHost.prefs().getInt("local_phone_rec_message", 0));
		assertEquals("-" + BOB + "-" + CAROL, AppHost.prefs().getString("local_phone_unread_message", ""));
		s.sendMessage("bye", CAROL, 0); // a longer list but no more messages to me: bookkeeping stays
		answered("sendcomment", 3);
		s.listMessage();
		assertTrue(AppHost.waitFor(() -> sent("update_message_data") == 3));
		assertEquals(2, AppHost.prefs().getInt("local_phone_rec_message", 0));
		assertEquals("-" + BOB + "-" + CAROL, AppHost.prefs().getString("local_phone_unread_message", ""));

		// The comment list is expected to hold exactly the two messages ME sent to BOB, not BOB's
		// "hey".
		s.listExterMessage(BOB);
		assertTrue(AppHost.waitFor(() -> sent("update_comment_data") == 1));
		List<String> bodies = new ArrayList<>();
		for (PersonMessageBean m : SenderService.getPersonCommentList())
			bodies.add(m.getContentBody());
		assertTrue(bodies.size() == 2 && bodies.containsAll(List.of("hello", long400)));
	}

	@Test
	public void talksSendAndList() throws Exception {
		// Empty content is not sent, so only one sendtalk request is queued.
		s.sendTalkReq(ME, "");
		s.sendTalkReq(ME, "hi all");
		answered("sendtalk", 1);
		assertEquals("hi all", AppHost.server.talks().get(0).content);
		s.getTalkReq();
		assertTrue(AppHost.waitFor(() -> SenderService.getPersonTalkList().size() == 1));
		assertEquals(1, sent("update_talk_data"));
		s.getTalkReq();
		// A second reply of the same size sends no update_talk_data.
		answered("listtalk", 2);
		assertEquals(1, sent("update_talk_data"));
		assertEquals(1, Collections.frequency(queued, "sendtalk"));
	}

	@Test
	public void nviDataWithAndWithoutTrackAndWrongPassword() throws Exception {
		AppHost.post("sendnvi", "{\"assetId\":\"" + BOB + "\",\"latitude\":\"39.9\",\"longtitude\":\"116.4\"}");
		s.getNviData(BOB, "123456");
		assertTrue(AppHost.waitFor(() -> sent("update_nvi_data") == 1));
		// no_data is false when the person has a track.
		assertFalse(last("update_nvi_data").getBooleanExtra("no_data", false));
		assertEquals("116.4", SenderService.getNviDataBeanList().get(0).getLongtitude());
		s.getNviData(CAROL, "123456");
		assertTrue(AppHost.waitFor(() -> sent("update_nvi_data") == 2));
		// CAROL has no track, so no_data is true and the list keeps BOB's one entry.
		assertTrue(last("update_nvi_data").getBooleanExtra("no_data", false));
		assertEquals(1, SenderService.getNviDataBeanList().size());
		s.getNviData(BOB, "wrong");
		// Waits for the toast the service shows for this reply.
		assertTrue(AppHost.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void uploadPhotoAndVideoThenAnotherPhoneDownloadsIt() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		ext.mkdirs();
		byte[] png = { (byte) 0x89, 'P', 'N', 'G' }, video = "mp4 bytes".getBytes();
		// The uploads read these fixed names at the external storage root; the call arguments are
		// empty.
		Files.write(new File(ext, ME + ".png").toPath(), png);
		Files.write(new File(ext, "persenal_cache_.mp4").toPath(), video);
		s.uploadMeIMG("");
		s.uploadMeFire("");
		assertTrue(AppHost.waitFor(() -> AppHost.server.person(ME) != null
				&& AppHost.server.person(ME).imgeUrl != null && AppHost.server.person(ME).videoUrl != null));
		assertTrue(AppHost.server.person(ME).imgeUrl.endsWith("/helloapp/store/" + ME + ".png"));
		// After the upload the video bytes are also expected under ME.mp4.
		assertArrayEquals(video, Files.readAllBytes(new File(ext, ME + ".mp4").toPath()));

		AppHost.prefs().edit().putString("local_phone_number", BOB).commit();
		s.login(1);
		// Acting as BOB, login lists the only person on the server, ME, so getMeFire can find ME's
		// video.
		assertTrue(AppHost.waitFor(() -> SenderService.getPersonInfoList().size() == 1));
		s.getMeFire(ME);
		assertTrue(AppHost.waitFor(() -> sent("download_respone") == 1));
		assertTrue(last("download_respone").getBooleanExtra("download_flag", false));
		assertEquals(ME, last("download_respone").getStringExtra("download_file_name"));
		// The download lands in knock_video_ plus the id, with download_flag true and the id as
		// file name.
		assertArrayEquals(video, Files.readAllBytes(new File(ext, "knock_video_" + ME + ".mp4").toPath()));
		s.getMeFire(CAROL); // not in the list: nothing to download
		assertTrue(AppHost.waitFor(() -> sent("download_respone") == 2));
		// Default true, so a missing extra would fail too.
		assertFalse(last("download_respone").getBooleanExtra("download_flag", true));
	}

	@Test
	public void appVersionStatuses() throws Exception {
		s.getAppVersion("1");
		assertTrue(AppHost.waitFor(() -> sent("get_app_version") == 1));
		// With the server's initial versions, "1" gives version 1.1 and code 2.
		assertEquals("1.1", last("get_app_version").getStringExtra("app_version"));
		assertEquals("2", last("get_app_version").getStringExtra("app_version_code"));
		s.getAppVersion("2");
		answered("appversion", 2);
		assertEquals(1, sent("get_app_version")); // 3333: nothing
		// The flag is still unset after the first two replies.
		assertFalse(AppHost.prefs().getBoolean("shutdown_video_update", false));
		AppHost.server.setVersions(3, "1.3", 2);
		s.getAppVersion("1");
		assertTrue(AppHost.waitFor(() -> sent("get_app_version") == 2));
		assertEquals("1.3", last("get_app_version").getStringExtra("app_version"));
		// After setVersions, the reply for "1" carries version 1.3 but no code, and sets
		// shutdown_video_update.
		assertNull(last("get_app_version").getStringExtra("app_version_code"));
		assertTrue(AppHost.prefs().getBoolean("shutdown_video_update", false));
	}

	@Test
	public void nothingIsSentWithoutALocalNumber() throws Exception {
		for (String number : new String[] { null, "12345" }) {
			// Putting null removes the key; "12345" is too short. Both count as no usable local
			// number.
			AppHost.prefs().edit().putString("local_phone_number", number).commit();
			if (number == null) {
				s.sendMessage("hello", BOB, 0);
				s.sendFeautre(BOB, "kind", "1");
				s.doSearch("", "Bob", "", "", "", "", "");
			}
			s.login(1);
			s.myfriend(1);
			s.deleteFriend(BOB);
			s.listMessage();
			s.listExterMessage(BOB);
			s.updateArchive("Li", "Lily", "", "", "", "", "");
			s.hideLocation(true);
			s.getHideState();
			s.listAnyOne();
			// Gives listAnyOne's delayed request time to be queued if it were going to be.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		}
		s.getAppVersion("1");
		answered("appversion", 1);
		// Only the version check may go out without a number.
		assertEquals(List.of("appversion"), queued);
	}

	private void answered(String op, int times) throws InterruptedException {
		// Passes op as the failure message, so a timeout names the reply that never came.
		assertTrue(op, AppHost.waitFor(() -> Collections.frequency(handled, op) >= times));
	}

	private static int sent(String action) {
		int n = 0;
		// Counts every broadcast sent so far in this test.
		for (Intent i : shadowOf(AppHost.app()).getBroadcastIntents())
			if (("com.belroren.net." + action).equals(i.getAction()))
				n++;
		return n;
	}

	private static Intent last(String action) {
		// The latest broadcast with that action, or null when none was sent.
		Intent found = null;
		for (Intent i : shadowOf(AppHost.app()).getBroadcastIntents())
			if (("com.belroren.net." + action).equals(i.getAction()))
				found = i;
		return found;
	}
}
