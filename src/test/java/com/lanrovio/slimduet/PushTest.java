package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lanrovio.slimduet.settings.MySettings;
import com.lanrovio.slimduet.util.GetGcmMessage;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import backend.BackendServer;

/** Jobs 24 (push registration) and 25 (the notification screen). */
public class PushTest extends AppTestBase {
	private AlertDialog saved;

	/** Saves the member profile through Register and VerificationCode; returns what the backend stored. */
	private JSONObject saveProfile(String user, String... fields) throws Exception {
		click(start(MySettings.class, new Intent(app, MySettings.class)), R.id.set_maq);
		Register form = start(Register.class, nextStarted());
		waitForVersionCheck();	// the profile has loaded
		int[] ids = { R.id.registerUserNameFirstName, R.id.registerUserNameLastName, R.id.registerUserEmail,
				R.id.registerUserNationality, R.id.registerUserBirth };
		for (int i = 0; i < fields.length; i++) type(form, ids[i], fields[i]);
		click(form, R.id.registerSubmit);
		start(VerificationCode.class, nextStarted());
		assertEquals(text(R.string.maq_save_ok), message(saved = waitForDialog(saved)));
		Field data = BackendServer.class.getDeclaredField("data");
		data.setAccessible(true);
		JSONArray users = ((JSONObject) data.get(backend)).getJSONArray("users");
		for (int i = 0;; i++)
			if (users.getJSONObject(i).getString("username").equals(user))
				return users.getJSONObject(i).getJSONObject("profile");
	}

	@Test
	public void deviceIdGoesOutWithTheChannel() throws Exception {
		SharedPreferences ids = app.getSharedPreferences("UserAndSubsciberID", 0);
		// GCM holds an id: the GCM branch, JPush is not started
		app.getSharedPreferences("gcm", 0).edit().putString("regId", "gcm-reg-7").commit();
		login("bob", "secret2");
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
		assertEquals("YOUR_GCM_SENDER_ID", app.getSharedPreferences("gcm", 0).getString("senderIds", ""));
		String jpushId = JPushInterface.getRegistrationID(app);
		assertFalse(jpushId.isEmpty());
		assertEquals("JPUSH", ids.getString("LoginChannel", ""));
		profile = saveProfile("alice", "Ann", "Lee", "ann@mail.example", "Japan", "1990-5-17");
		assertEquals(jpushId, profile.getString("mobile_device_id"));
		assertEquals("JPUSH", profile.getString("notification_method"));
	}

	@Test
	public void notificationScreenShowsSavedMessage() {
		app.getSharedPreferences("msgdata", 0).edit().putString("msgField", "Your new number is ready").commit();
		GetGcmMessage screen = start(GetGcmMessage.class, new Intent());
		assertEquals("Your new number is ready",
				((TextView) screen.findViewById(R.id.textNotifucation)).getText().toString());
	}
}
