/*
 * Drives the profile form Register through its two entries, the settings button and the join offer
 * dialog. Fields are filled through item pickers, date pickers and typing, then saved through
 * VerificationCode. The saved profile is checked by querying the backend. A further test covers
 * resending the activation mail and ReSendEmail's dialog. The helpers keep the order each flow
 * needs: log in, start the screen, wait for its loading dialog to close, then interact.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.lanrovio.slimduet.settings.MySettings;
import com.lanrovio.slimduet.util.AlterDialogForChange;
import com.lanrovio.slimduet.util.ReSendEmail;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16 and 17: the member profile (Register, VerificationCode) and the activation mail (ReSendEmail). */
public class MemberProfileTest extends AccountFlowBase {

	/** Logs in, opens the settings tab and its member profile button; returns the loaded form. */
	Register profileFromSettings(String user, String password) {
		login(user, password);
		MySettings settings = start(MySettings.class, new Intent(app, MySettings.class));
		click(settings, R.id.set_maq);
		Intent form = nextStarted();
		// The settings entry marks the form with TAG_STATUS "0".
		assertEquals("0", form.getStringExtra("TAG_STATUS"));
		Register register = start(Register.class, form);
		// The loading dialog is captured right after the start, so the wait watches that instance
		// and not a later dialog.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		return register;
	}

	/** Saving: VerificationCode's dialog leads to the main tabs. */
	void save(Register register) {
		click(register, R.id.registerSubmit);
		startNext(VerificationCode.class);
		AlertDialog saved = waitForDialog(null);
		assertEquals(text(R.string.maq_save_ok), message(saved));
		// Positive on the saved dialog is expected to start the main tabs.
		press(saved, AlertDialog.BUTTON_POSITIVE);
		nextStarted(SelectHistoricalOrNew.class);
	}

	static void choose(int item) {
		// Clicks the given list index in the latest alert dialog. In these tests index 0 gives
		// Hong Kong and index 1 gives China for nationality, and index 1 gives Female for gender.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	void pickDate(Register register, int field, int year, int month, int day) {
		touch(register, field);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so month 4 shows as 5: (1990, 4, 20) becomes
		// "1990-5-20".
		picker.updateDate(year, month, day);
		press(picker, DatePickerDialog.BUTTON_POSITIVE);
	}

	@Test
	public void settingsLoadsAndUpdatesProfile() throws Exception {
		Register register = profileFromSettings("bob", "secret2");
		assertEquals("Bob", text(register, R.id.registerUserNameLastName));	// the field labelled first name
		assertEquals("Lee", text(register, R.id.registerUserNameFirstName));
		assertEquals("bob@mail.example", text(register, R.id.registerUserEmail));
		assertEquals("Male", text(register, R.id.registerUserGender));
		assertEquals("1985-3-14", text(register, R.id.registerUserBirth));
		assertEquals("Singapore", text(register, R.id.registerUserNationality));
		assertEquals("S1234567D", text(register, R.id.registerUserIdentifier));
		assertEquals("2030-1-1", text(register, R.id.registerUserExp));

		touch(register, R.id.registerUserNationality);
		choose(0);
		assertEquals("Hong Kong", text(register, R.id.registerUserNationality));
		type(register, R.id.registerUserNameLastName, "李小明");	// a Chinese name arrives whole
		save(register);
		// The saved profile is read back from the backend, and the reply body serves as the
		// assertion message on failure.
		String saved = get("/api/lanbemex/MAQ/ssd/user/1002/subscriber_data/query");
		assertTrue(saved, saved.contains("\"first_name\":\"李小明\"") && saved.contains("\"nationality\":\"Hong Kong\""));
	}

	/** The profile query answered with an HTML page: the form stays empty, not filled with the profile read before. */
	@Test
	public void profileReplyNotJsonLeavesFormEmpty() {
		Register register = profileFromSettings("bob", "secret2");
		assertEquals("bob@mail.example", text(register, R.id.registerUserEmail));
		backend.htmlOnce = "/subscriber_data/query";
		// The same intent restarts the form while the backend answers the profile query with HTML
		// once.
		Register again = start(Register.class, register.getIntent());
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		assertEquals("", text(again, R.id.registerUserEmail));
	}

	/** From the member offer (status "2": identifier and expiry needed): pickers, checks, then create. */
	@Test
	public void joinOfferCreatesProfile() throws Exception {
		login("alice", "secret1");
		MySettings host = start(MySettings.class, new Intent(app, MySettings.class));
		// The offer is shown with status "2", and its positive button starts the form with no
		// profile loaded.
		new AlterDialogForChange().JoinMAQ(host, text(R.string.remind), text(R.string.fix_secondary_id), "2");
		press(waitForDialog(null), AlertDialog.BUTTON_POSITIVE);
		Register register = startNext(Register.class);
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		assertEquals("", text(register, R.id.registerUserEmail));	// no profile yet

		type(register, R.id.registerUserNameLastName, "Alice");
		type(register, R.id.registerUserNameFirstName, "Wong");
		type(register, R.id.registerUserEmail, "alice@mail.example");
		touch(register, R.id.registerUserNationality);
		choose(1);
		touch(register, R.id.registerUserGender);
		choose(1);
		assertEquals("Female", text(register, R.id.registerUserGender));
		pickDate(register, R.id.registerUserBirth, 1990, 4, 20);
		assertEquals("1990-5-20", text(register, R.id.registerUserBirth));
		// Taking three years past the current year keeps the expiry in the future whenever the
		// test runs. Month 0 shows as 1.
		int year = Calendar.getInstance().get(Calendar.YEAR) + 3;
		pickDate(register, R.id.registerUserExp, year, 0, 15);
		assertEquals(year + "-1-15", text(register, R.id.registerUserExp));

		click(register, R.id.registerSubmit);	// no identifier
		assertEquals(text(R.string.suggust_userName), ShadowToast.getTextOfLatestToast());
		type(register, R.id.registerUserIdentifier, "P1234567");
		type(register, R.id.registerUserEmail, "alice@mail");
		click(register, R.id.registerSubmit);
		assertEquals(text(R.string.suggust_check_email), ShadowToast.getTextOfLatestToast());
		type(register, R.id.registerUserEmail, "alice@mail.example");
		save(register);

		String saved = get("/api/lanbemex/MAQ/ssd/user/1001/subscriber_data/query");
		// Text typed into the LastName field arrives as first_name and the FirstName field as
		// last_name, matching the swapped labels seen in the settings test.
		for (String field : new String[] { "\"first_name\":\"Alice\"", "\"last_name\":\"Wong\"", "\"gender\":\"Female\"",
				"\"nationality\":\"China\"", "\"birthday\":\"1990-5-20\"", "\"primary_id\":\"P1234567\"", "\"primary_eff_date\":\"" + year + "-1-15\"" })
			assertTrue(saved, saved.contains(field));
	}

	/** Job 17: the resend link checks the address, then ReSendEmail posts resend_active; its dialog leads on with bob's saved login. */
	@Test
	public void resendActivationMail() {
		// This saved auto-login pair is what ReSendEmail's dialog later passes to the tabs as
		// User_Name and User_Passwords.
		app.getSharedPreferences("userAutoLogin", 0).edit().putString("NAME", "bob").putString("PASSWORD", "secret2").commit();
		Register register = profileFromSettings("bob", "secret2");
		type(register, R.id.registerUserEmail, "bob@mail");
		click(register, R.id.resendEmail);
		assertEquals(text(R.string.suggust_check_email), ShadowToast.getTextOfLatestToast());
		type(register, R.id.registerUserEmail, "bob@mail.example");
		click(register, R.id.resendEmail);
		AlertDialog ask = waitForDialog(null);
		assertEquals(text(R.string.maq_message4), message(ask));
		press(ask, AlertDialog.BUTTON_NEGATIVE);	// legal_ok2: send
		Intent resend = nextStarted();
		ReSendEmail sending = start(ReSendEmail.class, resend);
		// ask is passed so the wait is for the new result dialog.
		AlertDialog sent = waitForDialog(ask);
		assertEquals(text(R.string.legal_provisions1), title(sent));
		assertFalse(sending.isFinishing());	// the screen stays under its dialog
		press(sent, AlertDialog.BUTTON_POSITIVE);
		Intent tabs = nextStarted(SelectHistoricalOrNew.class);
		assertEquals(Arrays.asList("bob", "secret2"), Arrays.asList(tabs.getStringExtra("User_Name"), tabs.getStringExtra("User_Passwords")));

		LoginActivity.mCookie = null;	// the backend refuses (401): the screen just closes
		// The same resend intent is reused with no cookie, so the backend's refusal path is taken.
		ReSendEmail refused = start(ReSendEmail.class, resend);
		waitFor(refused::isFinishing);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);	// no result dialog
	}
}
