// A stand-in for the GCM client (com.google.android.gcm.GCMRegistrar), with only the members the app calls.
// A push service is not rebuilt: the registration state is kept on the device in the SharedPreferences "gcm"
// (keys regId, senderIds, onServer). register only records the sender ids; no id comes back by itself, so
// getRegistrationId stays "" until something stores a regId there.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {
	private static final String PREFS = "gcm";

	private GCMRegistrar() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	// No push service is needed on the device, so there is nothing to check.
	public static void checkDevice(Context context) {
	}

	// The stand-in needs no receiver or permission in the manifest, so there is nothing to check.
	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	public static void register(Context context, String... senderIds) {
		prefs(context).edit().putString("senderIds", String.join(",", senderIds)).commit();
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean("onServer", flag).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean("onServer", false);
	}

	// Nothing is bound or registered by the stand-in, so there is nothing to release.
	public static void onDestroy(Context context) {
	}
}
