/*
 * Drives password reset from the login screen. forgot() reuses one LoginActivity per test, types
 * the user name and starts ForgetPasswordActivity from the intent that follows, checking the name
 * is carried over. One test resets and then finds the old password refused. The other checks the
 * empty-name dialog and each refusal, up to the limit after three resets.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.lanrovio.slimduet.util.ForgetPasswordActivity;

import org.junit.Test;

/** Job 6: login_reback_btn2, then ForgetPasswordActivity. */
public class ForgotPasswordTest extends AppTestBase {
	/**
	 * Created once per test, so the version check is awaited only once and later forgot() calls
	 * reuse the screen.
	 */
	private LoginActivity login;

	private ForgetPasswordActivity forgot(String user) {
		if (login == null) {
			login = start(LoginActivity.class, new Intent());
			waitForVersionCheck();
		}
		type(login, R.id.login_user_edit, user);
		click(login, R.id.login_reback_btn2);
		Intent next = nextStarted();
		// The name typed on the login screen travels as the User_Name extra.
		assertEquals(user, next.getStringExtra("User_Name"));
		return start(ForgetPasswordActivity.class, next);
	}

	@Test
	public void resetPasswordThenOkCloses() {
		ForgetPasswordActivity forgot = forgot("alice");
		click(forgot, R.id.set_password_request);
		AlertDialog d = waitForDialog(null);
		assertEquals(text(R.string.wait_new_password), message(d));
		assertFalse(forgot.isFinishing());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Finishing happens on a later main-looper pass, so it is waited for rather than asserted
		// at once.
		waitFor(forgot::isFinishing);
		// the old password is gone
		type(login, R.id.login_user_edit, "alice");
		type(login, R.id.login_passwd_edit, "secret1");
		click(login, R.id.login_btn);
		// Passing d makes the wait skip the reset dialog, which may still be the latest.
		assertEquals(text(R.string.approvestatus_error), message(waitForDialog(d)));
	}

	@Test
	public void resetErrorsShowTheirDialogs() {
		login = start(LoginActivity.class, new Intent());
		waitForVersionCheck();
		click(login, R.id.login_reback_btn2);
		AlertDialog d = waitForDialog(null);
		assertEquals(text(R.string.approvestatus_error2), message(d));
		// With an empty name a dialog appears instead of the reset screen, and no screen is
		// started.
		assertNull(shadowOf(app).getNextStartedActivity());

		ForgetPasswordActivity forgot = forgot("nobody");
		click(forgot, R.id.set_password_request);
		// Each d = waitForDialog(d) needs a newer dialog than the last, so one message is never
		// checked twice.
		assertEquals(text(R.string.invalid_user_password), message(d = waitForDialog(d)));
		forgot = forgot("carol");
		click(forgot, R.id.set_password_request);
		assertEquals(text(R.string.user_suspend), message(d = waitForDialog(d)));
		// three resets a user, then 401
		forgot = forgot("alice");
		// The same screen is reused; each of the three requests is accepted.
		for (int i = 0; i < 3; i++) {
			click(forgot, R.id.set_password_request);
			assertEquals(text(R.string.wait_new_password), message(d = waitForDialog(d)));
		}
		click(forgot, R.id.set_password_request);
		// The fourth request is refused with more_than_number.
		assertEquals(text(R.string.more_than_number), message(d = waitForDialog(d)));
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(forgot::isFinishing);
	}
}
