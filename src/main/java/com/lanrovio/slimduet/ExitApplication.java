package com.lanrovio.slimduet;

import android.app.Activity;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps every screen that registers, so that leaving the app can close them all.
 */
public class ExitApplication {
	private static List<Activity> activityList = new LinkedList<Activity>();

	public static void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * Finishes every screen held and forgets them. The process is left running.
	 */
	public static void exit() {
		Log.d("SSD", "SSD ExitApplication exit: " + activityList.size());
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}
