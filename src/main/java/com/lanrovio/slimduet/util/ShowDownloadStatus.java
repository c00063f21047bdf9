/*
 * Shows an alert titled with R.string.upmp_checkpayment and the R.string.connection_is_expired
 * message, with one OK button; the context must be able to host a dialog, such as an Activity.
 */
package com.lanrovio.slimduet.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanrovio.slimduet.R;

public class ShowDownloadStatus {

	public void ShowAlertDialog(Context context) {
			AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(context);
			MyAlertDialog.setTitle(R.string.upmp_checkpayment);
			String message = context.getString(R.string.connection_is_expired);
			MyAlertDialog.setMessage(message);
		    // Empty listener: tapping the button already closes the AlertDialog, so nothing more
		    // is done.
		    DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			};
		MyAlertDialog.setPositiveButton(context.getString(R.string.legal_ok), OkClick);
		MyAlertDialog.show();
	}
}
