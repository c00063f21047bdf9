/*
 * Logs in, opens the change-password screen from settings, and walks every rejection before a
 * successful change. Three local checks end in toasts. Then a wrong old password, text that cannot
 * be encoded and a missing session each end in a dialog. A real change follows, then a fresh login
 * with the new password.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import com.lanrovio.slimduet.settings.MySettings;
import com.lanrovio.slimduet.util.ChangPasswordWords;

import org.apache.http.client.CookieStore;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 19: changing the password from the settings tab. */
public class ChangePasswordTest extends AccountFlowBase {
	/**
	 * Shared by the helpers. last holds the previous dialog so that each waitForDialog waits for a
	 * newer one.
	 */
	ChangPasswordWords screen;
	AlertDialog last;

	/**
	 * Only types and clicks; the caller checks the outcome, either a toast or a dialog.
	 */
	void submit(String old, String password, String again) {
		type(screen, R.id.user_chage_oldpassword, old);
		type(screen, R.id.user_chage_newpassword, password);
		type(screen, R.id.user_chage_newpassword_again, again);
		click(screen, R.id.button_submit);
	}

	/** Submits and returns the result dialog. */
	AlertDialog result(String old, String password) {
		submit(old, password, password);
		// Stores the dialog in last so the next call waits past it.
		return last = waitForDialog(last);
	}

	@Test
	public void changePassword() {
		login("alice", "secret1");
		MySettings settings = start(MySettings.class, new Intent(app, MySettings.class));
		click(settings, R.id.set_change_password);
		screen = startNext(ChangPasswordWords.class);

		// An empty new password is refused locally, before any request.
		submit("secret1", "", "newpass1");
		assertEquals(text(R.string.make_sure_the_data_again_changepassword), ShadowToast.getTextOfLatestToast());
		submit("secret1", "newpass1", "newpass2");
		assertEquals(text(R.string.newandold_notthesame), ShadowToast.getTextOfLatestToast());
		// A three-letter password is refused locally with the format toast.
		submit("secret1", "abc", "abc");
		assertEquals(text(R.string.password_format), ShadowToast.getTextOfLatestToast());

		AlertDialog wrongOld = result("wrong12", "newpass1");	// 406
		assertEquals(text(R.string.old_password_error), message(wrongOld));
		press(wrongOld, AlertDialog.BUTTON_POSITIVE);
		// OK only closes the dialog; the screen stays open for another try.
		assertFalse(wrongOld.isShowing() || screen.isFinishing());
		// three emoji count 6 here but go out in ISO-8859-1 as "???": the backend rejects them (400)
		assertEquals(text(R.string.password_format), message(result("secret1", "\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00")));
		// Kept so the session can be restored after the no-session case.
		CookieStore session = LoginActivity.mCookie;
		LoginActivity.mCookie = null;	// no session: 401
		assertEquals(text(R.string.connection_is_expired), message(result("secret1", "newpass1")));
		LoginActivity.mCookie = session;

		AlertDialog changed = result("secret1", "newpass1");	// 202
		assertEquals(text(R.string.pin_code_change_success), title(changed));
		press(changed, AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		// The class of the intent login returns shows that the new password reached the main tabs.
		assertEquals(SelectHistoricalOrNew.class.getName(), login("alice", "newpass1").getComponent().getClassName());
	}
}
