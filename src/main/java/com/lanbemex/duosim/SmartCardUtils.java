package com.lanbemex.duosim;

public class SmartCardUtils {

	/**
	 * The status word (the last two bytes of a response APDU) as four upper-case hex digits, for
	 * example "9000". A null or shorter response gives "0000".
	 */
	public static String getSWByte(byte[] response) {
		if (response == null || response.length < 2) {
			return "0000";
		}
		return String.format("%02X%02X", response[response.length - 2] & 0xFF,
				response[response.length - 1] & 0xFF);
	}
}
