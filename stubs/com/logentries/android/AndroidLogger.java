// A stand-in for the Logentries Android logger (com.logentries.android.AndroidLogger), with only the members the app
// calls. Here no line leaves the device: each info or warn line is handed to android.util.Log.
package com.logentries.android;

import android.content.Context;
import android.util.Log;

public class AndroidLogger {
	private static final String TAG = "Logentries";

	private AndroidLogger() {
	}

	public static AndroidLogger getLogger(Context context, String token, boolean logHostName) {
		return new AndroidLogger();
	}

	public void info(String message) {
		Log.i(TAG, message);
	}

	public void warn(String message) {
		Log.w(TAG, message);
	}
}
