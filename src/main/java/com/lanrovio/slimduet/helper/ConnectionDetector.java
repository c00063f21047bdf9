/*
 * Checks the active network through ConnectivityManager and records the answer in a static flag
 * that code without a context can read later.
 */
package com.lanrovio.slimduet.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectionDetector {
	// What the last check found: true when a network was connected.
	public static boolean userInternetStatus = false;
	private Context _context;

	public ConnectionDetector(Context context) {
		this._context = context;
	}

	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) _context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// No active network (null) and a network that exists but is not connected both give false.
		userInternetStatus = info != null && info.isConnected();
		Log.d("SSD", "SSD ConnectionDetector isConnectingToInternet: " + userInternetStatus);
		return userInternetStatus;
	}
}
