/*
 * Checks small helper classes one at a time. ImageLayout's view tree is inspected. So are the
 * connection-expired dialog, the session status codes, the version text and the language codes
 * derived from the default locale. The last checks cover the message broadcast and the fast
 * double-click guard. Each test builds its inputs, calls the helper and inspects the resulting
 * views, dialogs or values. The language cases change the JVM default locale and put it back in a
 * finally block.
 */
package com.lanrovio.slimduet;

import static com.lanrovio.slimduet.SettingsTest.dialogSaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanrovio.slimduet.helper.CheckLang;
import com.lanrovio.slimduet.helper.CheckUserStatus;
import com.lanrovio.slimduet.helper.CheckVersion;
import com.lanrovio.slimduet.uilayout.ImageLayout;
import com.lanrovio.slimduet.util.CommonUtilities;
import com.lanrovio.slimduet.util.ShowDownloadStatus;
import com.lanrovio.slimduet.util.UtilsTool;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 27 (ImageLayout) and 28 (helpers for callers). */
public class HelpersTest extends AppTestBase {

	/**
	 * ImageLayout gets three rows and a width. The assertions trace how it builds one centred
	 * vertical LinearLayout holding a horizontal row for each array entry, then a RelativeLayout
	 * at the bottom with a full-width FIT_XY image.
	 */
	@Test
	public void imageLayoutLaysOutTheRowsAndTheBottomImage() {
		ImageView a = new ImageView(app), b = new ImageView(app), c = new ImageView(app);
		// The null in the first row is skipped, so that row holds only a and b, 2 children. The
		// empty third row still yields an empty row. The root therefore holds 3 rows plus the
		// bottom layout, 4 in all.
		ImageLayout layout = new ImageLayout(app, new ImageView[][] { { a, null, b }, { c }, {} }, 800f);
		assertEquals(1, layout.getChildCount());
		LinearLayout root = (LinearLayout) layout.getChildAt(0);
		assertEquals(LinearLayout.VERTICAL, root.getOrientation());
		assertEquals(Gravity.CENTER, ((LinearLayout.LayoutParams) root.getLayoutParams()).gravity);
		assertEquals(4, root.getChildCount());
		LinearLayout row = (LinearLayout) root.getChildAt(0);
		assertEquals(LinearLayout.HORIZONTAL, row.getOrientation());
		assertEquals(Gravity.CENTER_HORIZONTAL, ((LinearLayout.LayoutParams) row.getLayoutParams()).gravity);
		assertEquals(2, row.getChildCount());
		assertSame(a, row.getChildAt(0));
		assertSame(b, row.getChildAt(1));
		// Views added to a row are expected to get wrap-content width and height.
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, b.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, b.getLayoutParams().height);
		assertSame(c, ((LinearLayout) root.getChildAt(1)).getChildAt(0));
		assertEquals(0, ((LinearLayout) root.getChildAt(2)).getChildCount());

		RelativeLayout bottom = (RelativeLayout) root.getChildAt(3);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, bottom.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, bottom.getLayoutParams().height);
		ImageView image = (ImageView) bottom.getChildAt(0);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_HORIZONTAL]);
		assertEquals(ImageView.ScaleType.FIT_XY, image.getScaleType());
		assertNull(image.getDrawable()); // no avatar file here
	}

	@Test
	public void connectionExpiredDialog() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// The dialog is shown on a real, set-up activity, and its positive button is expected to
		// dismiss it.
		new ShowDownloadStatus().ShowAlertDialog(screen);
		AlertDialog dialog = dialogSaying(text(R.string.connection_is_expired));
		assertEquals(text(R.string.upmp_checkpayment), String.valueOf(shadowOf(dialog).getTitle()));
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void userStatusTellsASessionFromNone() {
		// With no session the status call returns 401403, and after a login it returns 1. The test
		// compares only these codes.
		assertEquals(401403, new CheckUserStatus(app).UserStatus(app));
		login("alice", "secret1");
		assertEquals(1, new CheckUserStatus(app).UserStatus(app));
	}

	@Test
	public void versionTextLanguagesMessageAndDoubleClick() throws Exception {
		assertEquals("Test Versions:1.0", new CheckVersion(app).CheckVersion2());

		Locale saved = Locale.getDefault();
		// Each case is language, country, expected lang() and expected langPayment(). For example,
		// zh/HK gives zh_TW for lang() but zh_HK for payments. A bare zh with no country falls
		// back to en_US for both.
		String[][] cases = { { "zh", "CN", "zh_CN", "zh_CN" }, { "zh", "HK", "zh_TW", "zh_HK" }, { "zh", "TW", "zh_TW", "zh_HK" },
				{ "en", "US", "en_US", "en_US" }, { "zh", "", "en_US", "en_US" } };
		try {
			for (String[] c : cases) {
				Locale.setDefault(new Locale(c[0], c[1]));
				// The assertion message names the locale under test, so a failing case can be told
				// apart.
				assertEquals(c[0] + "_" + c[1], c[2], CheckLang.lang());
				assertEquals(c[0] + "_" + c[1], c[3], CheckLang.langPayment());
			}
			Locale.setDefault(Locale.forLanguageTag("zh-Hant-TW"));	// zh_TW_#Hant, as the device names it
			assertEquals("zh_TW", CheckLang.lang());
		} finally {
			// Restoring the saved locale keeps later tests in the same JVM from running under the
			// last case's locale.
			Locale.setDefault(saved);
		}

		// A one-element array lets the anonymous receiver hand the extra back to the test, since
		// captured locals must be effectively final.
		String[] got = new String[1];
		// The exported flag is passed because newer platform levels require an export flag when a
		// receiver is registered at runtime. The filter matches only the action displayMessage is
		// expected to broadcast.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got[0] = intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE);
			}
		}, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION), Context.RECEIVER_EXPORTED);
		CommonUtilities.displayMessage(app, "hello");
		// Broadcast delivery is asynchronous, so the test polls until the receiver has seen the
		// text rather than checking right after sending.
		waitFor(() -> "hello".equals(got[0]));

		Thread.sleep(1001); // clear any earlier tap
		// The first tap after more than a second reports false and an immediate second tap reports
		// true. After another pause of just over a second, a tap counts as new again.
		assertFalse(UtilsTool.isFastDoubleClick());
		assertTrue(UtilsTool.isFastDoubleClick());
		Thread.sleep(1001);
		assertFalse(UtilsTool.isFastDoubleClick());
	}
}
