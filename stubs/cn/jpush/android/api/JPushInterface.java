// A stand-in for the JPush Android client (cn.jpush.android.api.JPushInterface), with only the members the app calls.
// A push service is not rebuilt: init makes the device's registration id once (from a random UUID) and keeps it in the
// SharedPreferences "jpush" (key registration_id); getRegistrationID reads it back ("" before init). It sends no broadcast
// by itself; the constants name the SDK's broadcasts to the app's receiver and their extras.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
	private static final String PREFS = "jpush";
	private static boolean debug = false;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void setDebugMode(boolean enable) {
		debug = enable;
	}

	public static synchronized void init(Context context) {
		SharedPreferences p = prefs(context);
		if (p.getString("registration_id", "").equals("")) {
			p.edit().putString("registration_id", UUID.randomUUID().toString().replace("-", "")).commit();
		}
		if (debug) {
			Log.d("JPush", "registration id " + p.getString("registration_id", ""));
		}
	}

	public static String getRegistrationID(Context context) {
		return prefs(context).getString("registration_id", "");
	}
}
