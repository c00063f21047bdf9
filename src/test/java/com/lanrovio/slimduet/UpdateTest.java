/*
 * Tests the app's update offer against the local backend. With the offered version set to 2, the
 * first login screen's dialog is declined, and no activity may start. A second login screen's
 * dialog is then accepted. After that, the app must have saved the served APK and started a view
 * intent for it as a package archive, with the latest dialog closed.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 3: UpdateManager.checkUpdateInfo, offered by LoginActivity's version check. */
public class UpdateTest extends AppTestBase {
	@Test
	public void updateDownloadsAndOpensInstallerOrCloses() throws Exception {
		backend.appVersion = 2;
		start(LoginActivity.class, new Intent());
		AlertDialog ask = waitForDialog(null);
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !ask.isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());

		start(LoginActivity.class, new Intent());
		AlertDialog again = waitForDialog(ask);
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent install = nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The file is read from the path in the install intent's data, so this proves the
		// installer is handed the same bytes as stubs/backend/app.apk.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/app.apk")), Files.readAllBytes(apk.toPath()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());	// the download's progress
	}
}
