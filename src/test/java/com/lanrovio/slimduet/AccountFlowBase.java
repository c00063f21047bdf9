package com.lanrovio.slimduet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.http.cookie.Cookie;

/** Helpers for the payment, member profile and password tests. */
public abstract class AccountFlowBase extends AppTestBase {

	protected static String title(AlertDialog d) {
		return String.valueOf(shadowOf(d).getTitle());
	}

	protected static void touch(Activity a, int id) {
		a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GET to the backend in the logged-in session, as the app's own lists ask. */
	protected String get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
		for (Cookie k : LoginActivity.mCookie.getCookies()) c.addRequestProperty("Cookie", k.getName() + "=" + k.getValue());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
