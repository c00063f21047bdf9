package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanrovio.slimduet.util.CommonUtilities;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/**
 * Starts a fresh backend stand-in for each test, always on the same port (some URLs are built once per
 * class load), and points the CommonUtilities URLs at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private static int port;
	protected BackendServer backend;
	protected Application app;

	@Before
	public void startBackend() throws Exception {
		backend = BackendServer.start(port);
		port = Integer.parseInt(backend.baseUrl().replaceAll(".*:", ""));
		CommonUtilities.LOGIN_API_URL = CommonUtilities.PAYMENT_URL = backend.baseUrl();
		CommonUtilities.GET_IMAGE_API = CommonUtilities.APK_DOWNLOAD_URL = backend.baseUrl();
		LoginActivity.mCookie = null;
		LoginActivity.userId = LoginActivity.subscriberId = null;
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopBackend() {
		ExitApplication.exit();
		backend.stop();
	}

	/** Runs the main looper until the condition holds (the app's requests run on other threads). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Waits for a message dialog (a ProgressDialog is an AlertDialog too) other than the given one. */
	protected static AlertDialog waitForDialog(Dialog previous) {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d != previous && d.isShowing() && !(d instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** No network: the app's connection checks fail. */
	protected void offline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	protected String text(int stringId) {
		return app.getString(stringId);
	}

	/** Waits for the next screen that the app starts. */
	protected Intent nextStarted() {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for the next screen that the app starts and checks its class. */
	protected Intent nextStarted(Class<? extends Activity> type) {
		Intent next = nextStarted();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Takes the next screen the app starts, checks its class and starts it. */
	protected <T extends Activity> T startNext(Class<T> type) {
		return start(type, nextStarted(type));
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity activity, int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
	}

	/** Waits until the login screen's version check has closed its progress dialog. */
	protected static void waitForVersionCheck() {
		Dialog check = ShadowDialog.getLatestDialog();
		waitFor(() -> !check.isShowing());
	}

	/** Logs in through the login screen, as the user does, and returns the main tabs' intent. */
	protected Intent login(String user, String password) {
		LoginActivity login = start(LoginActivity.class, new Intent());
		waitForVersionCheck();
		type(login, R.id.login_user_edit, user);
		type(login, R.id.login_passwd_edit, password);
		click(login, R.id.login_btn);
		Intent tabs = nextStarted();
		return tabs;
	}
}
