/*
 * Starts the local HelloAppServer through AppHost and seeds it with one archive and three
 * positions, one of them this phone's own. It then resolves whatever activity the package manager
 * names as launcher, builds it, and waits for its list. The test prints the rows and the menu
 * titles, checks their contents, and confirms that the first menu item opens SearchActivity and a
 * row click opens CommentManageActivity for that row's asset id.
 */
package com.belroren.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.widget.ListAdapter;

import com.cybetec.activity.CommentManageActivity;
import com.cybetec.activity.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * The start: Robolectric creates CWApplication from the manifest, launches the manifest's
 * launcher activity against the helloapp stand-in and prints what it shows. README's start
 * command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

	@Test
	public void launcherListsNearbyPersonsAndOffersItsMenu() throws Exception {
		// Confirms the manifest made Robolectric create CWApplication before anything else runs.
		assertTrue(AppHost.app() instanceof CWApplication);
		AppHost.start();
		AppHost.post("updatearchive", "{\"assetId\":\"222222222222\",\"nickName\":\"Alice\"}");
		AppHost.post("sendnvi", "{\"assetId\":\"222222222222\",\"latitude\":\"39.90\",\"longtitude\":\"116.40\"}");
		AppHost.post("sendnvi", "{\"assetId\":\"333333333333\",\"latitude\":\"31.23\",\"longtitude\":\"121.47\"}");
		// This phone's own position is posted too, yet only two rows are expected, so the list
		// leaves out ME.
		AppHost.post("sendnvi", "{\"assetId\":\"" + AppHost.ME + "\",\"latitude\":\"39.91\",\"longtitude\":\"116.41\"}");

		// The launcher is looked up from the manifest rather than named, so the test follows
		// whichever activity is marked as launcher. The cast at 541 requires it to be a
		// ListActivity.
		Intent launch = AppHost.app().getPackageManager().getLaunchIntentForPackage("com.belroren.net");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(
				launch.getComponent().getClassName());
		ListActivity activity = (ListActivity) Robolectric.buildActivity(launcher, launch).setup().get();
		// waitFor idles the main looper each round so network replies are delivered to the list.
		assertTrue(AppHost.waitFor(() -> activity.getListAdapter() != null
				&& activity.getListAdapter().getCount() == 2));

		ListAdapter rows = activity.getListAdapter();
		System.out.println("Launcher " + launcher.getSimpleName() + " shows:");
		for (int i = 0; i < rows.getCount(); i++)
			System.out.println("  row " + i + ": " + rows.getItem(i));
		// A person with an archive nickname is listed by that nickname, and one with only a
		// position is listed by asset id.
		assertEquals("Alice", rows.getItem(0));
		assertEquals("333333333333", rows.getItem(1));

		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++)
			titles.append(' ').append(menu.getItem(i).getTitle());
		System.out.println("  menu:" + titles);
		// Exactly five menu items are expected, and item 0 must open SearchActivity.
		assertEquals(5, menu.size());

		activity.onOptionsItemSelected(menu.getItem(0));
		assertEquals(SearchActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Clicking row 0 (Alice) must pass her asset id in the editor_message_header extra.
		activity.getListView().performItemClick(null, 0, 0);
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(CommentManageActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("222222222222", profile.getStringExtra("com.belroren.net.editor_message_header"));
	}
}
