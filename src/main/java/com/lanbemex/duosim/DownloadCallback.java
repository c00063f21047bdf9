/*
 * Receives the download outcome, with the card's reply text on success and null on failure.
 */
package com.lanbemex.duosim;

public interface DownloadCallback {
	void downloadCallback(boolean isSuccess, String result);
}
