/*
 * Tests PlayerVideoActivity in its two modes, playing another person's knock video and reviewing
 * the user's own recording, and WritePersonArchiveActivity with its avatar flow through
 * CropActivity. Files are placed on external storage with ext and touch.
 * ShadowMediaMetadataRetriever is given a width, height, duration and frame so that a thumbnail
 * can be made. Delays are measured on the main looper clock from SystemClock.uptimeMillis(), so a
 * screen change is shown to happen at its deadline and not 10 ms before. me() reads the server's
 * record of the local user, which stays null until something was sent.
 */
package com.cybetec.activity;

import static com.cybetec.activity.LocationScreensTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.belroren.net.AppHost;
import com.belroren.net.R;

import helloapp.Person;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** PlayerVideoActivity and WritePersonArchiveActivity with the avatar crop. */
@RunWith(RobolectricTestRunner.class)
public class VideoAndProfileTest {
	/**
	 * BOB is the id whose knock video is played and whose conversation the head button opens.
	 */
	private static final String BOB = "222222222222";
	/**
	 * The order here is the order of the values given to fill. The second field, search_et_sex,
	 * takes the nick, as the saved record in goodProfileIsSent shows.
	 */
	private static final int[] FIELDS = { R.id.search_et_name, R.id.search_et_sex, R.id.search_et_province,
			R.id.search_et_city, R.id.search_et_county, R.id.et_want_find };

	private static File ext(String name) {
		return new File(Environment.getExternalStorageDirectory().getPath() + "/" + name);
	}

	/**
	 * Creates the parent folders and writes five bytes. Only the file's presence and path matter
	 * to the tests that use it.
	 */
	private static File touch(File f) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "bytes".getBytes());
		return f;
	}

	private static Person me() {
		return AppHost.server.person(AppHost.ME);
	}

	/**
	 * Consumes the next started intent, so a later getNextStartedActivity sees the one after it.
	 * It also requires the screen to be finishing.
	 */
	private static void assertStarted(Activity a, Class<?> screen) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	/**
	 * own is passed as video_play_type and selects own-recording mode; the path extra carries
	 * BOB's id.
	 */
	private static PlayerVideoActivity player(boolean own) {
		Intent i = new Intent(AppHost.app(), PlayerVideoActivity.class)
				.putExtra("com.belroren.net.video_play_path", BOB).putExtra("com.belroren.net.video_play_type", own);
		return Robolectric.buildActivity(PlayerVideoActivity.class, i).setup().get();
	}

	/** A 64x48 own recording, 2 s long, as persenal_cache_.mp4. */
	private static void recording() throws Exception {
		// The metadata below is keyed by this exact path, so the screen has to read the same file.
		String path = touch(ext("persenal_cache_.mp4")).getPath();
		// ThumbnailUtils reads width, height and duration, then the frame at half the duration.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// 1000000 microseconds is 1 s, half of the 2000 ms duration, which is where the frame is
		// read.
		ShadowMediaMetadataRetriever.addFrame(path, 1000000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void knockVideoPlaysFullScreenLoopsAndHeadOpensMessages() throws Exception {
		AppHost.start();
		PlayerVideoActivity a = player(false);
		MyVideoView v = a.findViewById(R.id.testVideo);
		ShadowVideoView video = shadowOf(v);
		DisplayMetrics dm = a.getResources().getDisplayMetrics();
		assertEquals(dm.widthPixels + "x" + dm.heightPixels, v.getLayoutParams().width + "x" + v.getLayoutParams().height);

		idle(1000);
		assertEquals(Uri.fromFile(ext("knock_video_" + BOB + ".mp4")).toString(), video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// Pausing first means the START state after onCompletion can only come from the listener
		// restarting playback.
		v.pause();
		video.getOnCompletionListener().onCompletion(null);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		a.findViewById(R.id.iv_contact_he).performClick();
		// Peeking leaves the intent in place for assertStarted to consume and check.
		Intent next = shadowOf(a).peekNextStartedActivity();
		assertEquals(BOB, next.getStringExtra("com.belroren.net.editor_message_header"));
		assertStarted(a, MessageCenterManageActivity.class);
	}

	@Test
	public void ownRecordingUploadsTurnedThumbnailThenSaveUploadsVideoAndOpensArchive() throws Exception {
		AppHost.start();
		recording();
		PlayerVideoActivity a = player(true);
		assertEquals(View.VISIBLE, a.findViewById(R.id.play_video_layout2).getVisibility());

		idle(200);
		Bitmap thumb = BitmapFactory.decodeFile(ext(AppHost.ME + ".png").getPath());
		// 48x64 from a 64x48 frame means the thumbnail is turned a quarter turn.
		assertEquals("48x64", thumb.getWidth() + "x" + thumb.getHeight());
		assertTrue(AppHost.waitFor(() -> me() != null && me().imgeUrl != null));
		assertTrue(me().imgeUrl.endsWith("/store/" + AppHost.ME + ".png"));

		// saved is the looper clock at the click. idle(saved + 5990 - now) brings the clock to
		// exactly 5990 ms after the click, however far it moved while waiting.
		long saved = SystemClock.uptimeMillis();
		a.findViewById(R.id.tv_ok_save).performClick();
		assertTrue(AppHost.waitFor(() -> me().videoUrl != null));
		assertTrue(me().videoUrl.endsWith("/store/" + AppHost.ME + ".mp4"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idle(saved + 5990 - SystemClock.uptimeMillis());
		assertNull(shadowOf(a).getNextStartedActivity());
		idle(10);
		assertStarted(a, WritePersonArchiveActivity.class);
	}

	@Test
	public void ownRecordingBeforeTheServiceConnectsKeepsThumbnailAndStillSaves() throws Exception {
		AppHost.start();
		Screens.serviceNotConnected();
		recording();
		PlayerVideoActivity a = player(true);
		idle(200);
		assertTrue(ext(AppHost.ME + ".png").isFile());
		a.findViewById(R.id.tv_ok_save).performClick();
		idle(6000);
		assertStarted(a, WritePersonArchiveActivity.class);
		assertNull(me());
	}

	@Test
	public void retakeDeletesCachesAndOpensLauncherAndNoFrameUploadsNothing() throws Exception {
		AppHost.start();
		File cache = touch(ext("persenal_cache_.mp4")), test = touch(ext("persenal_test.mp4"));
		// A leftover file is removed first, so its absence afterwards proves nothing was written.
		ext(AppHost.ME + ".png").delete();
		PlayerVideoActivity a = player(true);
		idle(200);
		assertFalse(ext(AppHost.ME + ".png").exists());

		a.findViewById(R.id.tv_no_recaputrue).performClick();
		assertFalse(cache.exists());
		assertFalse(test.exists());
		assertStarted(a, KnockingSenderActivity.class);
	}

	// ---------------------------------------------------------------- WritePersonArchiveActivity

	private static ActivityController<WritePersonArchiveActivity> archive() {
		return Robolectric.buildActivity(WritePersonArchiveActivity.class).setup();
	}

	/**
	 * values must hold at least one entry per field, in FIELDS order, or the loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void fill(Activity a, String... values) {
		for (int i = 0; i < FIELDS.length; i++)
			((EditText) a.findViewById(FIELDS[i])).setText(values[i]);
	}

	private static String repeat(char c, int n) {
		// new char[n] is all '\0', so the replace yields n copies of c; for example, 3 and 'w'
		// give "www".
		return new String(new char[n]).replace('\0', c);
	}

	@Test
	public void goodProfileIsSentThenLauncherAfterOneSecond() throws Exception {
		AppHost.start();
		WritePersonArchiveActivity a = archive().get();
		String nick = repeat('n', 15), want = repeat('w', 80);
		fill(a, "Bob Li", nick, "广东省", "深圳市", "南山区", want);
		a.findViewById(R.id.btn_settings_quit).performClick();
		long sent = SystemClock.uptimeMillis();
		assertTrue(AppHost.waitFor(() -> me() != null && me().nick != null));
		// City and sex are not compared; nick, name, province, county and want-find are.
		assertEquals(nick + " Bob Li 广东省 南山区 " + want,
				me().nick + " " + me().name + " " + me().province + " " + me().county + " " + me().wantFind);
		// The same clock step as in the recording test: 990 ms after the click nothing has
		// started, and at 1000 ms the launcher has.
		idle(sent + 990 - SystemClock.uptimeMillis());
		assertNull(shadowOf(a).getNextStartedActivity());
		idle(10);
		assertStarted(a, KnockingSenderActivity.class);
	}

	@Test
	public void saveBeforeTheServiceConnectsStillReturnsToTheLauncher() throws Exception {
		AppHost.start();
		Screens.serviceNotConnected();
		WritePersonArchiveActivity a = archive().get();
		fill(a, "Bob Li", "Bob", "", "", "", "");
		a.findViewById(R.id.btn_settings_quit).performClick();
		idle(1000);
		assertStarted(a, KnockingSenderActivity.class);
	}

	@Test
	public void eachFormCheckToastsAndSendsNothing() throws Exception {
		AppHost.start();
		WritePersonArchiveActivity a = archive().get();
		// Each row holds nick, province, want-find and the expected toast: an empty nick, a
		// two-character province, a 16-character nick, and an 81-character want-find.
		String[][] cases = { { "", "", "", "昵称不能为空。" }, { "Bob", "广东", "", "省份指定为3个字符。示例：广东省" },
				{ repeat('n', 16), "", "", "昵称字符请不要超过15个字符" },
				{ "Bob", "", repeat('w', 81), "描述您要找的人 字符请不要超过80个字符" } };
		for (String[] c : cases) {
			fill(a, "Bob Li", c[0], c[1], "", "", c[2]);
			a.findViewById(R.id.btn_settings_quit).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// A second later no screen has started and the server has no record, so none of the
		// refused forms was sent.
		idle(1000);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(me());
	}

	@Test
	public void fieldsOutliveThePauseAndImageCachesAreClearedOnCreate() throws Exception {
		AppHost.start();
		File imgs = touch(new File(FileUtil.DATA_CACHE_ROOT, "old.png"));
		File cached = touch(new File(AppHost.app().getCacheDir(), "old.jpg"));
		ActivityController<WritePersonArchiveActivity> first = archive();
		assertFalse(imgs.exists());
		assertFalse(cached.exists());

		String[] values = { "Bob Li", "Bob", "广东省", "深圳市", "南山区", "someone kind" };
		fill(first.get(), values);
		first.pause().stop().destroy();
		WritePersonArchiveActivity again = archive().get();
		for (int i = 0; i < FIELDS.length; i++)
			assertEquals(values[i], ((EditText) again.findViewById(FIELDS[i])).getText().toString());
	}

	/** Picks a 120x80 PNG (red and blue 20 px side bands, green middle) and answers the crop request. */
	private static Intent pick(WritePersonArchiveActivity a) throws Exception {
		// Update must start ACTION_PICK. Its answer is a file URI, after which the screen must
		// start a crop that carries that URI as IMAGE_URI and resolves to CropActivity.
		a.findViewById(R.id.btn_update_img).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Bitmap bm = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.GREEN);
		// Red covers x 0 to 19 and blue x 100 to 119. A centred 80x80 crop spans x 20 to 99, all
		// green.
		for (int y = 0; y < 80; y++)
			for (int x = 0; x < 20; x++) {
				bm.setPixel(x, y, Color.RED);
				bm.setPixel(119 - x, y, Color.BLUE);
			}
		File png = ext("picked.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals(Uri.fromFile(png), crop.getParcelableExtra(WritePersonArchiveActivity.IMAGE_URI));
		// The crop intent is resolved through the package manager, so it need not name
		// CropActivity explicitly.
		assertEquals(CropActivity.class.getName(),
				AppHost.app().getPackageManager().resolveActivity(crop, 0).activityInfo.name);
		return crop;
	}

	/** Answers queries as a stream provider does when it knows no size: no file path column. */
	public static class SizeUnknownImages extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has only a display name and a null size and no file path column, so the
			// picked content URI cannot be turned into a path.
			MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
			c.addRow(new Object[] { "face.png", null });
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		/**
		 * Writes are not supported: insert returns null, and delete and update report zero rows.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void avatarFromAProviderWithoutPathGoesToTheCropAndUnsavableAvatarIsNotUploaded() throws Exception {
		AppHost.start();
		Robolectric.setupContentProvider(SizeUnknownImages.class, "images");
		WritePersonArchiveActivity a = archive().get();
		a.findViewById(R.id.btn_update_img).performClick();
		Uri face = Uri.parse("content://images/face");
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(face));
		assertEquals(face, shadowOf(a).getNextStartedActivity().getParcelableExtra(WritePersonArchiveActivity.IMAGE_URI));

		// mkdirs returns true only when it created the folder, which also shows that nothing was
		// at that path before.
		assertTrue(ext(AppHost.ME + ".png").mkdirs()); // where the avatar goes, no file can be written
		Intent request = pick(a);
		CropActivity crop = Robolectric.buildActivity(CropActivity.class, new Intent(request)).setup().get();
		crop.findViewById(R.id.save).performClick();
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		idle(0);
		Screens.quiet();
		assertNull(me());
	}

	private static Bitmap shown(Activity a, int id) {
		// The cast fails for a drawable that is not a BitmapDrawable; null is returned only when
		// no drawable is set.
		BitmapDrawable d = (BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable();
		return d == null ? null : d.getBitmap();
	}

	@Test
	public void avatarIsPickedCroppedToCentredSquareShownSavedAndUploaded() throws Exception {
		AppHost.start();
		WritePersonArchiveActivity a = archive().get();
		Intent request = pick(a);
		CropActivity crop = Robolectric.buildActivity(CropActivity.class, new Intent(request)).setup().get();
		crop.findViewById(R.id.discard).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
		assertTrue(crop.isFinishing());
		shadowOf(a).receiveResult(request, Activity.RESULT_CANCELED, shadowOf(crop).getResultIntent());
		assertNull(shown(a, R.id.user_image));

		request = pick(a);
		crop = Robolectric.buildActivity(CropActivity.class, new Intent(request)).setup().get();
		assertEquals(120, shown(crop, R.id.image).getWidth());
		crop.findViewById(R.id.save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		Intent result = shadowOf(crop).getResultIntent();
		File square = new File(((Uri) result.getParcelableExtra(WritePersonArchiveActivity.CROP_IMAGE_URI)).getPath());
		assertEquals(AppHost.app().getCacheDir(), square.getParentFile());
		Bitmap sq = BitmapFactory.decodeFile(square.getPath());
		assertEquals("80x80", sq.getWidth() + "x" + sq.getHeight());
		assertEquals(Color.GREEN, sq.getPixel(0, 0));
		assertEquals(Color.GREEN, sq.getPixel(79, 79));

		shadowOf(a).receiveResult(request, Activity.RESULT_OK, result);
		assertEquals(80, shown(a, R.id.user_image).getWidth());
		idle(0);
		assertEquals(80, BitmapFactory.decodeFile(ext(AppHost.ME + ".png").getPath()).getWidth());
		assertTrue(AppHost.waitFor(() -> me() != null && me().imgeUrl != null));
	}
}
