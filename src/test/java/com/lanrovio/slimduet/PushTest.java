/*
 * Checks how login picks the push channel (GCM when the "gcm" preferences hold a regId, JPush
 * otherwise) and that the member profile then saved carries that channel's device id and name. It
 * also acts as the JPush SDK, sending its broadcasts, to check that an opened notification shows
 * its alert in GetGcmMessage and that a custom message is relayed to LoginActivity only while that
 * screen is resumed. saveProfile walks MySettings, Register and VerificationCode, then reads back
 * what the backend stored. push idles the main looper so receivers have run before any assert, and
 * handedOn finds the last relayed broadcast.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.lanrovio.slimduet.settings.MySettings;
import com.lanrovio.slimduet.util.GetGcmMessage;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

/** Jobs 24 (push registration) and 25 (the notification screen, opened by a push). */
public class PushTest extends AppTestBase {
	/**
	 * The last save confirmation seen, handed to waitForDialog as the one already shown, so a
	 * second saveProfile in the same test waits for its own dialog instead of taking the first
	 * one.
	 */
	private AlertDialog saved;

	/** Saves the member profile through Register and VerificationCode; returns what the backend stored. */
	private JSONObject saveProfile(String user, String... fields) throws Exception {
		// The set_maq button on MySettings fires the intent that opens Register, so Register
		// starts with the extras MySettings gives it.
		click(start(MySettings.class, new Intent(app, MySettings.class)), R.id.set_maq);
		Register form = start(Register.class, nextStarted());
		waitForVersionCheck();	// the profile has loaded
		// Matched by index with fields: first name, last name, email, nationality, birth date.
		// Only the first fields.length inputs are typed, so bob's call with no fields submits the
		// form as loaded.
		int[] ids = { R.id.registerUserNameFirstName, R.id.registerUserNameLastName, R.id.registerUserEmail,
				R.id.registerUserNationality, R.id.registerUserBirth };
		for (int i = 0; i < fields.length; i++) type(form, ids[i], fields[i]);
		click(form, R.id.registerSubmit);
		start(VerificationCode.class, nextStarted());
		// Stored back into saved so the next call knows which dialog it has already seen.
		assertEquals(text(R.string.maq_save_ok), message(saved = waitForDialog(saved)));
		// The backend keeps its state in a private JSON field named "data"; reflection reads the
		// stored users, which is what the backend received rather than what the app meant to send.
		Field data = BackendServer.class.getDeclaredField("data");
		data.setAccessible(true);
		JSONArray users = ((JSONObject) data.get(backend)).getJSONArray("users");
		// The loop has no end test; it returns at the matching username, and if none matches,
		// getJSONObject throws once i passes the array's end, so the test fails instead of getting
		// null.
		for (int i = 0;; i++)
			if (users.getJSONObject(i).getString("username").equals(user))
				return users.getJSONObject(i).getJSONObject("profile");
	}

	@Test
	public void deviceIdGoesOutWithTheChannel() throws Exception {
		// Login records the channel it chose under LoginChannel in this preferences file.
		SharedPreferences ids = app.getSharedPreferences("UserAndSubsciberID", 0);
		// GCM holds an id: the GCM branch, JPush is not started
		app.getSharedPreferences("gcm", 0).edit().putString("regId", "gcm-reg-7").commit();
		login("bob", "secret2");
		// With a stored GCM id, JPush never registers, so its registration id stays empty.
		assertEquals("GCM", LoginActivity.DevicesChannel);
		assertEquals("", JPushInterface.getRegistrationID(app));
		assertEquals("GCM", ids.getString("LoginChannel", ""));
		JSONObject profile = saveProfile("bob");
		assertEquals("gcm-reg-7", profile.getString("mobile_device_id"));
		assertEquals("GCM", profile.getString("notification_method"));

		// GCM gives no id: registration is asked for, and JPush takes over
		app.getSharedPreferences("gcm", 0).edit().clear().commit();
		login("alice", "secret1");
		assertEquals("JPUSH", LoginActivity.DevicesChannel);
		// The sender id written here shows that GCM registration was asked for before JPush took
		// over.
		assertEquals("YOUR_GCM_SENDER_ID", app.getSharedPreferences("gcm", 0).getString("senderIds", ""));
		String jpushId = JPushInterface.getRegistrationID(app);
		assertFalse(jpushId.isEmpty());
		assertEquals("JPUSH", ids.getString("LoginChannel", ""));
		profile = saveProfile("alice", "Ann", "Lee", "ann@mail.example", "Japan", "1990-5-17");
		assertEquals(jpushId, profile.getString("mobile_device_id"));
		assertEquals("JPUSH", profile.getString("notification_method"));
	}

	/** The test plays the push service: it sends the broadcasts that the JPush SDK sends the app. */
	private void push(String action, String extra, String value) {
		// The category is the app's package, as the SDK's own broadcasts carry; each push carries
		// the same extras JSON, which the relayed message must keep unchanged.
		app.sendBroadcast(new Intent(action).addCategory(app.getPackageName()).putExtra(extra, value)
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"order\":\"7\"}"));
		// Broadcast receivers run on the main looper, so idling it lets them finish before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent handedOn() {
		Intent last = null;
		// getBroadcastIntents lists every broadcast sent, the test's own pushes included, so only
		// MESSAGE_RECEIVED_ACTION counts; the last match wins, and null comes back when none was
		// relayed.
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if (LoginActivity.MESSAGE_RECEIVED_ACTION.equals(sent.getAction())) last = sent;
		return last;
	}

	@Test
	public void pushedMessagesReachTheScreens() {
		// Two alerts in turn check that each opened notification shows its own text, not one kept
		// from before.
		for (String alert : new String[] { "Your new number is ready", "Top-up received" }) {
			push(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_ALERT, alert);
			assertEquals(alert, text(startNext(GetGcmMessage.class), R.id.textNotifucation));
		}
		// a custom message goes on to the login screen while it is in front, and not after
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
		waitForVersionCheck();
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "Hello");
		Intent message = handedOn();
		assertEquals("Hello", message.getStringExtra(LoginActivity.KEY_MESSAGE));
		assertEquals("{\"order\":\"7\"}", message.getStringExtra(LoginActivity.KEY_EXTRAS));
		// Once paused, the screen stops relaying, so "Later" adds no broadcast and handedOn still
		// returns the very Intent object that carried "Hello"; Intent does not override equals, so
		// this compares identity.
		login.pause();
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "Later");
		assertEquals(message, handedOn());
	}
}
