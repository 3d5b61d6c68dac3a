/*
 * Tests CommentManageActivity, a person's profile, and MessageCenterManageActivity, the
 * conversation with them, against the server from AppHost.start(). People, photos and videos are
 * put on the server through Screens helpers, and messages are posted as the other phones would.
 * Profile tests check the shown nick, feature, advert and photo pixels, and which activity each
 * button starts. Conversation tests read each bubble's text and background colour and the server's
 * message list. Native graphics mode gives decoded bitmaps real pixels for getPixel;
 * Screens.idleUntil moves the looper for image loads and polls, and AppHost.waitFor waits for
 * server-side effects.
 */
package com.cybetec.activity;

import static com.cybetec.activity.Screens.ALICE;
import static com.cybetec.activity.Screens.HEADER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobads.AdView;
import com.belroren.net.AppHost;
import com.belroren.net.R;
import com.cjtx.framework.net.volley.NetworkImageView;
import com.cybetec.service.ISenderService;
import com.cybetec.service.SenderService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import xwz.p2p.upd.util.StringUtil;

/** A person's profile and the conversation with them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileMessagesTest {
	/**
	 * ME is the local phone's id. CAROL is a second sender whose messages and unread marker must
	 * stay out of Alice's conversation.
	 */
	private static final String ME = AppHost.ME, CAROL = "333333333333";

	/** Alice with a red photo in the stand-in and in the service's person list, no local copy. */
	private static void aliceInPersonList(SenderService service) throws Exception {
		// Alice's cached photo is deleted after the upload so that the profile has to download it.
		// login(1) makes the service fetch the person list, and waitFor holds until that list is
		// non-empty.
		Screens.person(ALICE, "Alice");
		Screens.upload(ALICE + ".png", Screens.png(200, 100, Color.RED));
		cachedPhoto().delete();
		// onBind hands back the service's binder, and asInterface wraps it so the test can call
		// login directly, without binding.
		ISenderService.Stub.asInterface(service.onBind(new Intent())).login(1);
		assertTrue(AppHost.waitFor(() -> !SenderService.getPersonInfoList().isEmpty()));
	}

	/** Where the profile looks for a local copy of Alice's photo (a path that outlives one test). */
	private static File cachedPhoto() {
		// The file name is the MD5 of the photo URL the server holds, so Alice must already exist
		// there, or person(ALICE) is null and this throws.
		return new File(FileUtil.DATA_CACHE_ROOT, StringUtil.getMD5(AppHost.server.person(ALICE).imgeUrl));
	}

	private static File knockVideo() {
		// The file name carries Alice's id. The player in VideoAndProfileTest looks for the same
		// name.
		return new File(Environment.getExternalStorageDirectory(), "knock_video_" + ALICE + ".mp4");
	}

	/**
	 * The header extra is always added; a null nick leaves the nick extra out, so the screen has
	 * to fall back to the header.
	 */
	private static <T extends Activity> ActivityController<T> open(Class<T> screen, String header, String nick) {
		Intent i = new Intent(AppHost.app(), screen).putExtra(HEADER, header);
		return Robolectric.buildActivity(screen, nick == null ? i : i.putExtra("com.belroren.net.editor_message_nick", nick)).setup();
	}

	@Test
	public void profileShowsPersonAndItsButtonsWork() throws Exception {
		SenderService service = AppHost.start();
		AppHost.post("adder3", "{\"fromId\":\"" + ME + "\",\"toId\":\"" + ALICE + "\",\"feature\":\" likes tea \"}");
		Screens.upload(ALICE + ".mp4", new byte[20 * 1024]);
		aliceInPersonList(service);
		CommentManageActivity a = open(CommentManageActivity.class, ALICE, "Alice").get();
		View root = a.getWindow().getDecorView();

		assertEquals("Alice", Screens.text(root, R.id.user_header));
		assertEquals("likes tea", Screens.text(root, R.id.tv_feature));
		assertTrue(((ViewGroup) a.findViewById(R.id.linear_layout_ad_3)).getChildAt(0) instanceof AdView);
		NetworkImageView photo = a.findViewById(R.id.user_image);
		String url = AppHost.server.person(ALICE).imgeUrl;
		// Both conditions are awaited because the URL is handed to the view before the bitmap
		// arrives asynchronously.
		assertTrue(Screens.idleUntil(() -> url.equals(Screens.imageUrl(photo)) && Screens.bitmap(photo) != null));
		// The photo is solid red, so any pixel in range is red; (5,5) lies inside even a
		// scaled-down copy.
		assertEquals(Color.RED, Screens.bitmap(photo).getPixel(5, 5));

		a.findViewById(R.id.iv_add_friend).performClick();
		assertTrue(Screens.idleUntil(() -> "已添加好友成功。".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(AppHost.waitFor(() -> AppHost.server.person(ME).friends.contains(ALICE)));
		a.findViewById(R.id.iv_praise).performClick();
		assertTrue(AppHost.waitFor(() -> AppHost.server.person(ALICE).praise == 1));
		a.findViewById(R.id.iv_nvi).performClick();
		assertEquals(ALICE, Screens.started(a, MultyLocationActivity.class).getStringExtra("com.belroren.net.nvi_header"));

		photo.performClick();
		// The video has to be downloaded before the player starts, so the test waits for a started
		// activity instead of checking at once.
		assertTrue(Screens.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
		assertEquals(ALICE, Screens.started(a, PlayerVideoActivity.class).getStringExtra("com.belroren.net.video_play_path"));
		// A local file of exactly 20 * 1024 bytes shows the whole uploaded video was written.
		assertEquals(20 * 1024, knockVideo().length());

		a.findViewById(R.id.iv_sms).performClick();
		assertEquals(ALICE, Screens.started(a, MessageCenterManageActivity.class).getStringExtra(HEADER));
		a.onBackPressed();
		Screens.started(a, KnockingSenderActivity.class);
		assertTrue(a.isFinishing());
	}

	@Test
	public void profileWithoutNickShowsHeaderAndCachedPhotoRounded() throws Exception {
		aliceInPersonList(AppHost.start());
		File cache = cachedPhoto();
		cache.getParentFile().mkdirs();
		Files.write(cache.toPath(), Screens.png(200, 100, Color.BLUE));
		try {
			CommentManageActivity a = open(CommentManageActivity.class, ALICE, null).get();
			assertEquals(ALICE, Screens.text(a.getWindow().getDecorView(), R.id.user_header));
			NetworkImageView photo = a.findViewById(R.id.user_image);
			assertTrue(Screens.idleUntil(() -> Screens.bitmap(photo) != null));
			Bitmap round = Screens.bitmap(photo);
			assertEquals(100, round.getWidth());
			assertEquals(100, round.getHeight());
			assertEquals(Color.BLUE, round.getPixel(50, 50));
			assertEquals(Color.TRANSPARENT, round.getPixel(1, 1));
			assertNull(Screens.imageUrl(photo));
		} finally {
			// The cache path lasts beyond one test, so the file is removed even when an assertion
			// fails.
			cache.delete();
		}
	}

	@Test
	public void friendAndPraiseTapsBeforeTheServiceConnectsDoNothing() throws Exception {
		AppHost.start();
		Screens.person(ALICE, "Alice");
		Screens.serviceNotConnected();
		ShadowToast.reset();
		CommentManageActivity a = open(CommentManageActivity.class, ALICE, "Alice").get();
		a.findViewById(R.id.iv_add_friend).performClick();
		a.findViewById(R.id.iv_praise).performClick();
		Screens.quiet();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(AppHost.server.person(ALICE).friends.isEmpty() && AppHost.server.person(ALICE).praise == 0);
	}

	@Test
	public void photoTapPlaysLocalVideoOnlyWithVideoUpdateOnAndFriendNeedsLogin() throws Exception {
		AppHost.start();
		ShadowToast.reset();
		Screens.person(ALICE, "Alice");
		Files.write(knockVideo().toPath(), new byte[10 * 1024 + 1]);
		AppHost.prefs().edit().putBoolean("shutdown_video_update", true).putString("local_phone_number", "1234").commit();
		ActivityController<CommentManageActivity> c = open(CommentManageActivity.class, ALICE, "Alice");
		CommentManageActivity a = c.get();

		a.findViewById(R.id.iv_add_friend).performClick();
		a.findViewById(R.id.user_image).performClick();
		Screens.quiet();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		AppHost.prefs().edit().putBoolean("shutdown_video_update", false).commit();
		// Pausing and resuming re-runs onResume, so the changed preference can be read again.
		c.pause().resume();
		a.findViewById(R.id.user_image).performClick(); // the stand-in has no video: this plays the local file
		assertTrue(Screens.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
		Screens.started(a, PlayerVideoActivity.class);
		assertTrue(AppHost.server.person(ALICE).friends.isEmpty() && AppHost.server.person("1234") == null);
	}

	/** The message bubbles shown, as "text colour" lines. */
	private static String bubbles(Activity a) {
		// Only LinearLayout children count as bubbles, and any other view in ll_addview is
		// skipped. A bubble's first child holds its text, and its GradientDrawable fill gives the
		// side: 0xFF9FE58B marks ME's messages ("green"), 0xFFCCCCCC the other person's ("grey"),
		// and any other colour "?".
		ViewGroup ll = a.findViewById(R.id.ll_addview);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ll.getChildCount(); i++)
			if (ll.getChildAt(i) instanceof LinearLayout) {
				LinearLayout b = (LinearLayout) ll.getChildAt(i);
				int color = ((GradientDrawable) b.getBackground()).getColor().getDefaultColor();
				sb.append(((TextView) b.getChildAt(0)).getText()).append(color == 0xFF9FE58B ? " green\n" : color == 0xFFCCCCCC ? " grey\n" : " ?\n");
			}
		return sb.toString();
	}

	private static void message(String from, String to, String text) throws Exception {
		// Text is inserted unescaped into the JSON, so it must not contain quotes.
		AppHost.post("sendcomment", "{\"fromId\":\"" + from + "\",\"toId\":\"" + to + "\",\"contentBody\":\"" + text + "\"}");
	}

	private static void send(Activity a, String text) {
		// Types into message_edittext and taps iv_return, the send button on this screen.
		Screens.type(a.getWindow().getDecorView(), R.id.message_edittext, R.id.iv_return, text);
	}

	@Test
	public void conversationShowsPollsAndSends() throws Exception {
		AppHost.start();
		Screens.person(ALICE, "Alice");
		Screens.person(CAROL, "Carol");
		Screens.upload(ALICE + ".png", Screens.png(20, 20, Color.RED));
		message(ALICE, ME, "hi me");
		message(ME, ALICE, "hi alice");
		message(CAROL, ME, "not for this screen");
		// Ids in the unread list are each preceded by "-". Opening Alice's screen must turn
		// "-222222222222-333333333333" into "-333333333333".
		AppHost.prefs().edit().putString("local_phone_unread_message", "-" + ALICE + "-" + CAROL).commit();
		MessageCenterManageActivity a = open(MessageCenterManageActivity.class, ALICE, null).get();

		assertEquals("-" + CAROL, AppHost.prefs().getString("local_phone_unread_message", null));
		assertEquals(ALICE, Screens.text(a.getWindow().getDecorView(), R.id.tv_number));
		String url = AppHost.server.person(ALICE).imgeUrl;
		assertTrue(Screens.idleUntil(() -> url.equals(Screens.imageUrl(a.findViewById(R.id.iv_header)))));
		String two = "hi me grey\nhi alice green\n";
		assertTrue(Screens.idleUntil(() -> bubbles(a).equals(two)));

		message(ALICE, ME, "still there?"); // comes with the next 8 s poll
		String three = two + "still there? grey\n";
		assertTrue(Screens.idleUntil(() -> bubbles(a).equals(three)));
		// 399 characters are accepted; the next test shows that 400 are refused.
		String longest = "x".repeat(399);
		send(a, longest);
		// Four messages were posted, including Carol's, so the sent one is the fifth, at index 4.
		assertTrue(AppHost.waitFor(() -> AppHost.server.messages().size() == 5));
		assertEquals(longest, AppHost.server.messages().get(4).contentBody);
		assertTrue(Screens.idleUntil(() -> bubbles(a).equals(three + longest + " green\n")));
	}

	@Test
	public void sendRefusesEmptyOverlongAndOwnNumber() throws Exception {
		AppHost.start();
		Screens.person(ALICE, "Alice");
		AppHost.prefs().edit().putString("local_phone_unread_message", "-" + CAROL).commit();
		ShadowToast.reset();
		MessageCenterManageActivity a = open(MessageCenterManageActivity.class, ALICE, null).get();
		// A header missing from the unread list leaves the others' markers.
		assertEquals("-" + CAROL, AppHost.prefs().getString("local_phone_unread_message", null));
		send(a, "   ");
		send(a, "x".repeat(400));
		// A second screen, opened on ME's own id, is what receives "hi".
		send(open(MessageCenterManageActivity.class, ME, null).get(), "hi");
		assertEquals("不能给自己留言。", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		Screens.quiet();
		assertTrue(AppHost.server.messages().isEmpty());
	}
}
