/*
 * App-wide debounce: returns true for calls within 1000 ms of the last accepted one.
 */
package com.lanrovio.slimduet.util;

public class UtilsTool {
	private static long lastClickTime;
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (timeD < 1000) {
			return true;
		}
		// Only accepted calls move the timestamp; e.g. calls at 0, 500 and 1200 ms return false,
		// true and false.
		lastClickTime = time;
		return false;
	} 
}
