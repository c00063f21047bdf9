/*
 * Starts BackendServer, points the app's API, payment, image and download URLs at it, and starts
 * the launcher activity named in the manifest under Robolectric. Once the main looper is idle it
 * prints the backend URL, the screen's class and the text of every visible view. main runs the
 * single launch method through JUnitCore, since Robolectric works only under its test runner, and
 * the exit code reports whether it passed.
 */
package com.lanrovio.slimduet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrovio.slimduet.util.CommonUtilities;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * The start (not a test): starts the backend stand-in, points the app at it and runs the manifest's launcher
 * under Robolectric, printing the screen that shows. Run with: mvn -q -B test-compile exec:exec@start
 */
public class Start {
	public static void main(String[] args) {
		// Exit status 0 on success, 1 on any failure, so a build tool running main sees the
		// result.
		System.exit(JUnitCore.runClasses(Launch.class).wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Launch {
		@Test
		public void launch() throws Exception {
			BackendServer backend = BackendServer.start();
			// These static URLs must be set before the activity is built, or it would reach the
			// configured servers.
			CommonUtilities.LOGIN_API_URL = CommonUtilities.PAYMENT_URL = backend.baseUrl();
			CommonUtilities.GET_IMAGE_API = CommonUtilities.APK_DOWNLOAD_URL = backend.baseUrl();
			// Reads the launcher from the manifest rather than naming a class, so the screen shown
			// is whichever the app launches first.
			Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity screen = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			// Runs queued main-thread work, such as posted layout and callbacks, before the views
			// are read.
			shadowOf(Looper.getMainLooper()).idle();
			StringBuilder texts = new StringBuilder();
			collect(screen.getWindow().getDecorView(), texts);
			System.out.println("Backend stand-in: " + backend.baseUrl());
			System.out.println("Screen: " + screen.getClass().getName() + texts);
			backend.stop();
		}

		private static void collect(View view, StringBuilder texts) {
			// A hidden view hides its whole subtree, so nothing under it is printed.
			if (view.getVisibility() != View.VISIBLE) return;
			if (view instanceof TextView && ((TextView) view).getText().length() > 0)
				texts.append("\n  ").append(((TextView) view).getText());
			// Depth-first, so texts come out in view-tree order.
			if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
