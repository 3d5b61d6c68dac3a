/*
 * Two tests. One checks that UserHelpActivity points its niv_user_help view at the server's help
 * image and that a bitmap arrives. The other checks that DialogManager's simple and ask dialogs
 * close through their buttons, with the ask style closing only when the listener returns true, and
 * that a cannot-cancel dialog ignores back until its button is clicked.
 */
package com.cybetec.activity;

import static com.cybetec.activity.LocationScreensTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroren.net.AppHost;
import com.belroren.net.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** UserHelpActivity and DialogManager. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndDialogTest {

	@Test
	public void helpScreenShowsTheServersHelpImage() throws Exception {
		AppHost.start();
		UserHelpActivity a = Robolectric.buildActivity(UserHelpActivity.class).setup().get();
		ImageView niv = a.findViewById(R.id.niv_user_help);
		// mUrl is read by reflection to check the address the activity gave the view.
		assertEquals("http://203.0.113.10:8080/helloapp/store/usr_help.jpg", ReflectionHelpers.getField(niv, "mUrl"));
		// idle(150) runs inside the condition, so every poll also passes 150 ms of looper time
		// before the drawable is checked.
		assertTrue(AppHost.waitFor(() -> {
			idle(150);
			return niv.getDrawable() instanceof BitmapDrawable;
		}));
	}

	/** Counts the listener's calls and answers each with close. */
	private static class Answers implements DialogManager.OnAlertDialogClickListener {
		/**
		 * Holds "+" or "-" per positive or negative call, in the order the buttons were clicked.
		 */
		String calls = "";
		boolean close;

		public boolean onPositiveButtonClick() {
			calls += "+";
			return close;
		}

		public boolean onNegativeButtonClick() {
			calls += "-";
			return close;
		}
	}

	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
	}

	@Test
	public void dialogsCloseOnTheirButtonsAsTheListenerSaysAndCannotCancelIgnoresBack() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// The simple style takes a null listener, shows the message, hides the ask bar, and closes
		// on its positive button.
		DialogManager.showCommonDialog(a, DialogManager.DIALOG_STYLE_SIMPLE, "saved", null);
		Dialog simple = ShadowDialog.getLatestDialog();
		assertEquals("saved", ((TextView) simple.findViewById(R.id.tv_dialog_message)).getText().toString());
		assertEquals(View.GONE, simple.findViewById(R.id.ll_dialog_ask).getVisibility());
		click(simple, R.id.tv_dialog_simple_positive);
		assertFalse(simple.isShowing());

		Answers answers = new Answers();
		DialogManager.showCommonDialog(a, DialogManager.DIALOG_STYLE_ASK, "leave?", answers);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, ask.findViewById(R.id.tv_dialog_simple_positive).getVisibility());
		assertEquals(View.VISIBLE, ask.findViewById(R.id.ll_dialog_ask).getVisibility());
		// While close is false, both buttons reach the listener but the dialog stays open. With
		// close true, the next positive click shuts it, leaving "+-+".
		click(ask, R.id.tv_dialog_ask_positive);
		click(ask, R.id.tv_dialog_ask_negative);
		assertTrue(ask.isShowing());
		answers.close = true;
		click(ask, R.id.tv_dialog_ask_positive);
		assertFalse(ask.isShowing());
		assertEquals("+-+", answers.calls);

		// A common dialog closes on back. The cannot-cancel one stays open until its positive
		// button is clicked.
		DialogManager.showCommonDialog(a, DialogManager.DIALOG_STYLE_SIMPLE, "back", null);
		ShadowDialog.getLatestDialog().onBackPressed();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		DialogManager.showCannotCancelDialog(a, DialogManager.DIALOG_STYLE_SIMPLE, "wait", null);
		Dialog fixed = ShadowDialog.getLatestDialog();
		fixed.onBackPressed();
		assertTrue(fixed.isShowing());
		click(fixed, R.id.tv_dialog_simple_positive);
		assertFalse(fixed.isShowing());
	}
}
