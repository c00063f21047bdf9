package com.lanrovio.slimduet.jpush;

public class ExampleUtil {

	/**
	 * True for null, "" or a text of only spaces.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
