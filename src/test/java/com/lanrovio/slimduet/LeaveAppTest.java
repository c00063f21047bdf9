/*
 * Logs in, starts the login screen and the four tab screens, then presses Back on each in turn.
 * Every press must open a new leave dialog. Cancel leaves all screens open, while OK on the last
 * screen finishes every screen started. The main looper is idled after each button press so the
 * click handling has run before the finishing states are checked.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.lanrovio.slimduet.services.MyServices;
import com.lanrovio.slimduet.settings.MySettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 23: Back asks (CheckBackKey); OK runs ExitApplication.exit, which closes every screen it holds. */
public class LeaveAppTest extends AppTestBase {
	@Test
	public void backAsksThenOkClosesEveryScreen() {
		login("alice", "secret1");
		List<Activity> screens = new ArrayList<Activity>();
		screens.add(start(LoginActivity.class, new Intent()));
		waitForVersionCheck();
		for (Class<? extends Activity> tab : List.of(SelectExistingPhoneNo.class, SelectLocal.class, MySettings.class,
				MyServices.class)) {
			screens.add(start(tab, new Intent(app, tab)));
			if (tab != MySettings.class) waitForVersionCheck();	// its list has loaded
		}
		for (Activity screen : screens) {
			// The previous latest dialog is kept so the test can prove Back raised a new dialog
			// rather than finding an old one still showing.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(ask != before && ask.isShowing());
			assertEquals(text(R.string.leave_the_program), message(ask));
			// Cancel stays; OK on the last screen closes them all
			boolean last = screen == screens.get(screens.size() - 1);
			ask.getButton(last ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Each screen's finishing state must equal last. It is false for all screens after
			// each Cancel and true for all after the final OK. The message names the class of a
			// screen that fails.
			for (Activity s : screens) assertEquals(s.getClass().getSimpleName(), last, s.isFinishing());
		}
		// other keys are not taken
		assertFalse(screens.get(0).onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
	}
}
