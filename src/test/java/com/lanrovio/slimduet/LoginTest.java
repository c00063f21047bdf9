/*
 * Runs LoginActivity against the test backend. Covered cases are a good login, each error dialog
 * and the offline dialogs. Also covered are the version check with and without saved auto-login
 * data, a version reply that is not JSON, and repeated auto-login. The tests read what the
 * activity leaves behind: started intents, the static user and subscriber ids and cookie store,
 * shared preferences and the dialogs shown.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2 (version check), 4 (log in) and 5 (auto-login) on LoginActivity. */
public class LoginTest extends AppTestBase {
	@Test
	public void loginOpensMainTabs() {
		Intent tabs = login("alice", "secret1");
		assertEquals(SelectHistoricalOrNew.class.getName(), tabs.getComponent().getClassName());
		assertEquals("true", tabs.getStringExtra("User_Status"));
		assertEquals("0", tabs.getStringExtra("download_ok"));
		// The ids are checked both in LoginActivity's static fields and in the UserAndSubsciberID
		// preferences, because a login is expected to write both.
		assertEquals("1001", LoginActivity.userId);
		assertEquals("2001", LoginActivity.subscriberId);
		SharedPreferences ids = app.getSharedPreferences("UserAndSubsciberID", 0);
		assertEquals("1001", ids.getString("LoginUserId", ""));
		assertEquals("2001", ids.getString("LoginSubscriberId", ""));
		// The first cookie in the static store must be a non-empty sessionid from the backend.
		Cookie cookie = LoginActivity.mCookie.getCookies().get(0);
		assertEquals("sessionid", cookie.getName());
		assertFalse(cookie.getValue().isEmpty());
		// without the check box ticked nothing is kept for auto-login
		assertEquals("", app.getSharedPreferences("userAutoLogin", 0).getString("NAME", ""));
	}

	@Test
	public void loginErrorsShowTheirDialogs() {
		LoginActivity login = start(LoginActivity.class, new Intent());
		waitForVersionCheck();
		// an empty field, 404, 403, then 401 until the account locks (423)
		Object[][] cases = { { "alice", "", R.string.enteruserid_error }, { "nobody", "x", R.string.invalid_user },
				{ "carol", "secret3", R.string.user_suspend }, { "alice", "wrong", R.string.approvestatus_error },
				{ "alice", "wrong", R.string.approvestatus_error }, { "alice", "wrong", R.string.approvestatus_error },
				{ "alice", "wrong", R.string.approvestatus_error }, { "alice", "wrong", R.string.approvestatus_error },
				{ "alice", "secret1", R.string.login_more_than_number } };
		AlertDialog d = null;
		for (Object[] c : cases) {
			type(login, R.id.login_user_edit, (String) c[0]);
			type(login, R.id.login_passwd_edit, (String) c[1]);
			click(login, R.id.login_btn);
			// The previous dialog is passed so the wait is for the dialog this case raises.
			d = waitForDialog(d);
			assertEquals(c[0] + "/" + c[1], text((Integer) c[2]), message(d));
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		// After all cases no screen was started and the login screen is still open.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void noNetworkShowsItsDialogs() {
		offline();
		LoginActivity login = start(LoginActivity.class, new Intent());
		// Offline, the version check shows internet_error_msg at start. Pressing login then shows
		// internet_error_msg_only, and the reback button brings back the first message.
		AlertDialog d = waitForDialog(null);
		assertEquals(text(R.string.internet_error_msg), message(d));
		type(login, R.id.login_user_edit, "alice");
		type(login, R.id.login_passwd_edit, "secret1");
		click(login, R.id.login_btn);
		assertEquals(text(R.string.internet_error_msg_only), message(d = waitForDialog(d)));
		click(login, R.id.login_reback_btn2);
		assertEquals(text(R.string.internet_error_msg), message(waitForDialog(d)));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void upToDateWithoutAutoLoginLeavesEmptyFields() {
		// a saved name counts only with showit/skipMessage "YES"
		app.getSharedPreferences("userAutoLogin", 0).edit().putString("NAME", "alice").putString("PASSWORD", "secret1")
				.commit();
		LoginActivity login = start(LoginActivity.class, new Intent());
		waitForVersionCheck();
		assertEquals("", text(login, R.id.login_user_edit));
		assertEquals("", text(login, R.id.login_passwd_edit));
		// A ProgressDialog as the latest dialog means no alert followed the version check.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(LoginActivity.userId);
	}

	@Test
	public void newerVersionOffersUpdateInsteadOfAutoLogin() {
		app.getSharedPreferences("userAutoLogin", 0).edit().putString("NAME", "alice").putString("PASSWORD", "secret1")
				.commit();
		app.getSharedPreferences("showit", 0).edit().putString("skipMessage", "YES").commit();
		// Raising the backend's version to 2 makes the installed version look old. The update
		// dialog then replaces auto-login, although the saved name is still filled into its field.
		backend.appVersion = 2;
		LoginActivity login = start(LoginActivity.class, new Intent());
		AlertDialog d = waitForDialog(null);
		assertEquals(text(R.string.have_new_version), message(d));
		assertEquals(text(R.string.software_update_version), String.valueOf(shadowOf(d).getTitle()));
		assertEquals("alice", text(login, R.id.login_user_edit));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(LoginActivity.userId);

		// installed from Google Play: the store's page instead
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
		// With the store set as installer, the same start opens the market details page for this
		// package instead of showing the dialog.
		start(LoginActivity.class, new Intent());
		Intent market = nextStarted();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.lanrovio.slimduet", market.getDataString());
	}

	@Test
	public void versionReplyNotJsonClosesTheCheckWithTimeout() {
		backend.htmlOnce = "/api/support/android";
		start(LoginActivity.class, new Intent());
		AlertDialog d = waitForDialog(null);
		assertEquals(text(R.string.request_timeout), message(d));
		d.dismiss();
		// After the timeout dialog is dismissed no dialog may still be showing, which proves the
		// check's progress dialog was closed too.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	@Test
	public void autoLoginOnEveryNextStart() {
		LoginActivity login = start(LoginActivity.class, new Intent());
		waitForVersionCheck();
		type(login, R.id.login_user_edit, "alice");
		type(login, R.id.login_passwd_edit, "secret1");
		click(login, R.id.checkBoxAutoLogin);
		click(login, R.id.login_btn);
		nextStarted(SelectHistoricalOrNew.class);
		for (int i = 0; i < 2; i++) {
			// userId is cleared each round so the assertion proves auto-login set it again. Two
			// rounds show that the saved password survives an auto-login.
			LoginActivity.userId = null;
			LoginActivity again = start(LoginActivity.class, new Intent());
			Intent tabs = nextStarted(SelectHistoricalOrNew.class);
			assertEquals("alice", tabs.getStringExtra("User_Name"));
			assertEquals("1001", LoginActivity.userId);
			assertTrue(again.isFinishing());
			assertEquals("secret1", app.getSharedPreferences("userAutoLogin", 0).getString("PASSWORD", ""));
		}
	}
}
