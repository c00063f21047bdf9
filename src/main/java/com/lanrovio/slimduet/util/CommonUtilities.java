package com.lanrovio.slimduet.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.logentries.android.AndroidLogger;

/**
 * Shared constants and settings. The non-final static fields are process-wide and can be changed
 * at runtime by any caller.
 */
public final class CommonUtilities extends Application {
	/**
	 * Intent used to display a message in the screen.
	 */
	public static final String DISPLAY_MESSAGE_ACTION = "com.test.gcmtest.DISPLAY_MESSAGE";
	/**
	 * Intent's extra that contains the message to be displayed.
	 */
	public static final String EXTRA_MESSAGE = "message";
	public static String regId;
	public static String subscriberId;

	/**
	 * Milliseconds: 9000 to open a connection, 14000 of silence while waiting for data.
	 */
	public static int timeoutConnection = 9000;
	public static int timeoutSocket = 14000;
	public static final int MAX_TOTAL_CONNECTIONS = 800;
	/**
	 * Milliseconds to wait for a free pooled connection, i.e. 230 s.
	 */
	public static final int WAIT_TIMEOUT = 230000;// wait for connection
													// manager
	public static final int MAX_ROUTE_CONNECTIONS = 400;// Sets the maximum number
													// of
													// connections allowed per route

	public static final String TAG = "Slimduet GCM";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String BUG_REPORT_ID = "YOUR_BUG_REPORT_APP_ID";
	public static String appId = BUG_REPORT_ID;

	public static Boolean isDebug = false;

	/**
	 * Callers append paths such as "/api/change_password/" directly, so this base has no trailing
	 * slash.
	 */
	public static String LOGIN_API_URL = "https://www.api-server.example";

	public static String PAYMENT_URL = "https://java.api-server.example";

	// image path
	public static String GET_IMAGE_API = "https://s3-ap-southeast-1.amazonaws.com/taiprd";

	// download apk path
	public static String APK_DOWNLOAD_URL = "https://s3-ap-southeast-1.amazonaws.com/taiprd";

	/**
	 * Notifies UI to display a message.
	 *
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */
	public static void displayMessage(Context context, String message) {
		// Any receiver registered for DISPLAY_MESSAGE_ACTION gets the text in EXTRA_MESSAGE.
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}

	// logentries API KEY
	public static AndroidLogger logger(Context context) {
		// Every call passes the same token and flag to AndroidLogger.getLogger.
		return AndroidLogger.getLogger(context, "YOUR_LOGENTRIES_TOKEN", false);
	}
}
