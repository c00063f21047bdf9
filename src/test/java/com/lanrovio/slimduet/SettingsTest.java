/*
 * Drives the settings tab: each button opens its screen (Register, the SIM toolkit, password
 * change), logging out clears the stored login, and the version check either says the app is
 * current or offers an update. dialogSaying, shared with ServicesTest, polls until the latest
 * alert dialog is showing with the expected message. The error test covers a device without a SIM
 * toolkit, an unreachable backend and no network.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.lanrovio.slimduet.settings.MySettings;
import com.lanrovio.slimduet.util.ChangPasswordWords;
import com.lanrovio.slimduet.util.CommonUtilities;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 18: the settings tab (MySettings). */
public class SettingsTest extends AppTestBase {

	/**
	 * Each call starts a fresh MySettings with a plain intent.
	 */
	private MySettings settings() {
		return start(MySettings.class, new Intent(app, MySettings.class));
	}

	/** Waits for a showing dialog with the given message (a ProgressDialog is an AlertDialog too). */
	static AlertDialog dialogSaying(String text) {
		// The latest dialog is fetched again on each poll, since a later dialog can replace it
		// while the wait goes on; a loading dialog whose message differs does not match.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& text.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void settingsButtonsOpenTheirScreensAndLogOut() {
		MySettings settings = settings();
		click(settings, R.id.set_maq);
		Intent register = nextStarted(Register.class);
		// From settings Register gets TAG_STATUS "0"; the buy path's profile prompt passes "1".
		assertEquals("0", register.getStringExtra("TAG_STATUS"));

		// Robolectric's package manager resolves nothing unless told, so the SIM toolkit's
		// launcher activity is registered for the intent that set_change_numbers resolves.
		Intent stkMain = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.android.stk");
		ResolveInfo stk = new ResolveInfo();
		stk.activityInfo = new ActivityInfo();
		stk.activityInfo.packageName = "com.android.stk";
		stk.activityInfo.name = "com.android.stk.StkLauncherActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(stkMain, stk);
		click(settings, R.id.set_change_numbers);
		assertEquals("com.android.stk.StkLauncherActivity", nextStarted().getComponent().getClassName());

		click(settings, R.id.set_change_password);
		nextStarted(ChangPasswordWords.class);

		// about_btn_go_Statement1/2: LegalTextsTest (job 7)

		app.getSharedPreferences("userAutoLogin", 0).edit().putString("NAME", "alice").putString("PASSWORD", "secret1").commit();
		// Stored auto-login values make the logout effect visible: the negative button keeps them,
		// the positive one empties the whole file, starts LoginActivity and finishes settings.
		click(settings, R.id.set_about_loginout);
		AlertDialog logout = dialogSaying(text(R.string.leave_the_program_setting));
		press(logout, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(app.getSharedPreferences("userAutoLogin", 0).contains("NAME"));
		click(settings, R.id.set_about_loginout);
		press(dialogSaying(text(R.string.leave_the_program_setting)), AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.getSharedPreferences("userAutoLogin", 0).getAll().isEmpty());
		nextStarted(LoginActivity.class);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void versionCheckUpToDateOrOffersTheUpdate() {
		MySettings settings = settings();
		click(settings, R.id.set_about_gr);
		dialogSaying(text(R.string.update_version_isnew)).dismiss();

		// A backend version of 2 is newer than the installed app, so the update offer appears; the
		// negative button declines it.
		backend.appVersion = 2;
		click(settings, R.id.set_about_gr);
		press(dialogSaying(text(R.string.have_new_version)), AlertDialog.BUTTON_NEGATIVE);

		// Installed from the Play store: the store listing instead of the download
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
		click(settings, R.id.set_about_gr);
		Intent market = nextStarted();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.lanrovio.slimduet", market.getDataString());
	}

	@Test
	public void settingsErrorPaths() {
		MySettings settings = settings();
		// No SIM toolkit on the device
		click(settings, R.id.set_change_numbers);
		dialogSaying(text(R.string.please_check_simcard)).dismiss();

		// Backend unreachable: the version check reports a timeout
		CommonUtilities.LOGIN_API_URL = "http://127.0.0.1:1";
		click(settings, R.id.set_about_gr);
		AlertDialog timeout = dialogSaying(text(R.string.request_timeout));
		assertEquals(text(R.string.login_failed), String.valueOf(shadowOf(timeout).getTitle()));
		timeout.dismiss();

		// Offline: the network buttons only show the alert
		offline();
		// set_change_numbers is left out, as it needs no network; the three listed buttons only
		// alert, and no activity starts.
		for (int id : new int[] { R.id.set_maq, R.id.set_change_password, R.id.set_about_gr }) {
			click(settings, id);
			dialogSaying(text(R.string.internet_error_msg)).dismiss();
		}
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
