/*
 * Robolectric tests of the screens that the songs list's menu reaches: help, purchase and login.
 * Each test opens the list through Host, triggers a menu item and then follows the started
 * activity with Host.next. The app type is read back from a newly built AppSettings, so only what
 * was saved counts.
 */
package com.zalriza.android.songsforkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;

import com.zalriza.android.songsforkids.data.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Billing;
import stubs.WebServicesStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	EslKidsApp app;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		app = (EslKidsApp) RuntimeEnvironment.getApplication();
	}

	String appType() {
		return new AppSettings(app).appType;
	}

	@Test
	public void aboutAndInstructionsOpenHelp() throws Exception {
		SongsList list = Host.openSongs();
		for (int item : new int[] {R.id.about, R.id.instructions}) {
			shadowOf(list).clickMenuItem(item);
			HelpActivity help = Host.next(list, HelpActivity.class);
			// Takes the HTML from the WebView's last loadDataWithBaseURL call, which is how
			// HelpActivity shows help.txt.
			String html = shadowOf((WebView) help.findViewById(R.id.helpText)).getLastLoadDataWithBaseURL().data;
			assertTrue(html.contains("Using the player"));
			// Back has to start the list again, and the loop continues from that new list for the
			// second menu item.
			help.onBackPressed();
			list = Host.next(help, SongsList.class);
		}
	}

	@Test
	public void purchaseIsRefusedThenGoesThrough() throws Exception {
		SongsList list = Host.openSongs();
		shadowOf(list).clickMenuItem(R.id.purchase);
		// Host.setUp starts billing as unpaid, so this first purchase is refused and the app stays
		// Free.
		Host.next(list, MainActivity.class);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The purchase did not go through"));
		assertEquals("Free", appType());

		Billing.setPaid(true);
		// The second item of the free long-press menu opens the purchase. This time it succeeds,
		// and the purchase itself opens the list.
		SongsListTest.longPress(list, 0, 1);
		MainActivity main = Host.next(list, MainActivity.class);
		assertEquals("Paid", appType());
		SongsList paid = Host.next(main, SongsList.class);
		Host.waitFor("the paid list", () -> paid.adapter != null);
		// The paid list has four songs, one more than the free list.
		assertEquals(4, paid.listData.size());
	}

	/**
	 * Opens the login form through the account menu item, fills both fields and presses Login. The
	 * dialog is returned so that callers can inspect it.
	 */
	AlertDialog login(String user, String password) throws Exception {
		SongsList list = Host.openSongs();
		shadowOf(list).clickMenuItem(R.id.account);
		Host.next(list, MainActivity.class);
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.loginId)).setText(user);
		((EditText) form.findViewById(R.id.loginPassword)).setText(password);
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return form;
	}

	@Test
	public void emptyLoginSendsNothing() throws Exception {
		// Counting requests before and after shows whether the form reached the login service at
		// all.
		int requests = WebServicesStandIn.loginRequests;
		login("parent@example.com", "");
		Host.idle();
		assertEquals("Please enter your login id and password", ShadowToast.getTextOfLatestToast());
		assertEquals(requests, WebServicesStandIn.loginRequests);
	}

	@Test
	public void refusedLoginLeavesTheAppFree() throws Exception {
		int requests = WebServicesStandIn.loginRequests;
		login("parent@example.com", "secret");
		Host.waitFor("the login answer", () -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().startsWith("Login failed"));
		// Exactly one request went out, and the refused login saved nothing.
		assertEquals(requests + 1, WebServicesStandIn.loginRequests);
		assertEquals("Free", appType());
	}
}
