/*
 * Tests the launcher's paging and SearchActivity. Pages hold ten persons, so eleven persons give a
 * page count of 2. The prev and next buttons turn a page only when that page exists, and a turn
 * logs in again with the stored line number. Search refuses a nickname over 15 characters, a line
 * number over 11 digits and a province over 3 characters. Otherwise it opens the launcher with the
 * fromSearch flag, and the launcher then shows the matches without logging in. The search fields
 * are kept in preferences across pause and resume.
 */
package com.cybetec.activity;

import static com.cybetec.activity.Screens.ALICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.belroren.net.AppHost;
import com.belroren.net.R;
import com.cybetec.service.SenderService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The launcher's pages and the search, which hands its results to the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LauncherSearchTest {
	/**
	 * Exactly 15 characters, the longest nickname search accepts. One character more is refused in
	 * overlongFieldsToastAndSendNothing.
	 */
	private static final String NICK15 = "ABCDEFGHIJKLMNO";

	/**
	 * Checks both the row count and the first row's text, since a count alone does not tell which
	 * page is showing.
	 */
	private static boolean shows(ListActivity a, int rows, String first) {
		return a.getListAdapter() != null && a.getListAdapter().getCount() == rows
				&& first.equals(a.getListAdapter().getItem(0));
	}

	/** Stores a new line number, clicks, and tells whether a login carried it to the stand-in. */
	private static boolean clickLogsIn(ListActivity a, int button, String line) throws Exception {
		// A fresh line number per click means a match on the server can only come from a login
		// made by this click.
		AppHost.prefs().edit().putString("local_line_number", line).commit();
		a.findViewById(button).performClick();
		Screens.quiet();
		return line.equals(AppHost.server.person(AppHost.ME).lineNumber);
	}

	@Test
	public void pageButtonsTurnPagesWithinPageCount() throws Exception {
		AppHost.start();
		// Asset ids "200000000000" to "200000000010", with %02d padding i, so i = 7 gives
		// "200000000007".
		for (int i = 0; i < 11; i++)
			Screens.person(String.format("2000000000%02d", i), "P" + i);
		ListActivity a = Robolectric.buildActivity(KnockingSenderActivity.class).setup().get();
		assertTrue(AppHost.waitFor(() -> shows(a, 10, "P0")));
		// Eleven persons fill ten rows on page one and leave one for page two, so the count is 2.
		assertEquals(2, SenderService.getPageCount());
		// prev on the first page and next on the last page neither log in nor change the rows.
		assertFalse(clickLogsIn(a, R.id.iv_prev_page, "13800000001"));
		assertTrue(clickLogsIn(a, R.id.iv_next_page, "13800000002"));
		assertTrue(AppHost.waitFor(() -> shows(a, 1, "P10")));
		assertFalse(clickLogsIn(a, R.id.iv_next_page, "13800000003"));
		assertTrue(clickLogsIn(a, R.id.iv_prev_page, "13800000004"));
		assertTrue(AppHost.waitFor(() -> shows(a, 10, "P0")));
	}

	/**
	 * The nickname goes into search_et_sex. The pause test shows that field saved as
	 * local_search_person_nick. btn_settings_quit is the search button, and 50 ms of looper time
	 * let its handler run.
	 */
	private static void search(SearchActivity s, String nick, String number, String province) {
		((EditText) s.findViewById(R.id.search_et_sex)).setText(nick);
		((EditText) s.findViewById(R.id.search_et_line_number)).setText(number);
		((EditText) s.findViewById(R.id.search_et_province)).setText(province);
		s.findViewById(R.id.btn_settings_quit).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** A person with that nick, province and (when given) line number. */
	private static void person(String id, String nick, String province, String line) throws Exception {
		AppHost.post("updatearchive", "{\"assetId\":\"" + id + "\",\"nickName\":\"" + nick + "\",\"province\":\"" + province + "\"}");
		// A login is posted only when a line number is given, so a person can exist with no line
		// number.
		if (line != null)
			AppHost.post("login", "{\"assetId\":\"" + id + "\",\"lineNumber\":\"" + line + "\"}");
	}

	@Test
	public void searchOpensLauncherWithMatchesWithoutNewLogin() throws Exception {
		AppHost.start();
		Screens.person(AppHost.ME, "me");
		// Only ALICE has NICK15, a line number and this province. The second person differs in
		// nickname and has none, and a single NICK15 row is expected.
		person(ALICE, NICK15, "广东省", "13912345678");
		person("333333333333", NICK15 + "X", "广东省", null);
		// A line number is stored first, so a login from the launcher would carry it to the
		// server. The null at 914 proves none happened.
		AppHost.prefs().edit().putString("local_line_number", "13800000000").commit();

		SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
		search(s, NICK15, "13912345678", "广东省");
		Intent next = Screens.started(s, KnockingSenderActivity.class);
		assertTrue(next.getBooleanExtra("com.belroren.net.flag_fromSearch", false));
		assertTrue(s.isFinishing());

		ListActivity a = Robolectric.buildActivity(KnockingSenderActivity.class, next).setup().get();
		assertTrue(AppHost.waitFor(() -> shows(a, 1, NICK15)));
		// Checked again after waiting, so a late page load cannot have replaced the search
		// results.
		Screens.quiet();
		assertTrue(shows(a, 1, NICK15));
		assertNull(AppHost.server.person(AppHost.ME).lineNumber);
	}

	@Test
	public void overlongFieldsToastAndSendNothing() throws Exception {
		AppHost.start();
		person(ALICE, NICK15 + "P", "内蒙古区", "139123456789"); // what each refused search would find
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// Each search breaks one limit: 16 characters of nickname, 12 digits of line number, or 4
		// characters of province.
		search(s, NICK15 + "P", "", "");
		assertEquals("昵称字符请不要超过15个字符", ShadowToast.getTextOfLatestToast());
		search(s, "", "139123456789", "");
		assertEquals("手机号码不要超过11个数字", ShadowToast.getTextOfLatestToast());
		search(s, "", "", "内蒙古区");
		assertEquals("省份不能超过3个字符", ShadowToast.getTextOfLatestToast());
		Screens.quiet();
		assertNull(shadowOf(s).getNextStartedActivity());
		// With every search refused, no activity starts and the service's person list stays empty.
		assertTrue(SenderService.getPersonInfoList().isEmpty());
	}

	@Test
	public void fieldsAreKeptAcrossPauseAndResume() throws Exception {
		AppHost.start();
		ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class).setup();
		int[] ids = { R.id.search_et_name, R.id.search_et_sex, R.id.search_et_line_number,
				R.id.search_et_province, R.id.search_et_city, R.id.search_et_county };
		String[] values = { "Zhang", "Bob", "139", "广东省", "广州", "天河" };
		for (int i = 0; i < ids.length; i++)
			((EditText) c.get().findViewById(ids[i])).setText(values[i]);
		// Destroying the activity saves the six fields, and a new SearchActivity fills them back
		// in.
		c.pause().stop().destroy();
		assertEquals("Bob", AppHost.prefs().getString("local_search_person_nick", null));

		SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
		for (int i = 0; i < ids.length; i++)
			assertEquals(values[i], Screens.text(again.getWindow().getDecorView(), ids[i]));
	}
}
