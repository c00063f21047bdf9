/*
 * Builds the app's AlertDialogs from the caller's context and keeps no state between calls. Most
 * public methods differ only by name and forward to showOkDialog. The dial dialog adds a second
 * button that opens the dialer. The two payment methods share showPaymentDialog, whose only button
 * moves on to SelectHistoricalOrNew and finishes the caller.
 */
package com.lanrovio.slimduet.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lanrovio.slimduet.R;
import com.lanrovio.slimduet.SelectHistoricalOrNew;

/**
 * The screens' dialogs. Every caller passes false as status, which is not read. Unless said
 * otherwise, the OK button only closes the dialog.
 */
public class AlertDialogManager {

	/**
	 * A null icon leaves the builder's icon unset in showOkDialog.
	 */
	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		showOkDialog(null, context, title, message);
	}

	/**
	 * The icon may be null, because showOkDialog sets it only when present.
	 */
	public void showAlertDialog2(Drawable icon, Context context, String title, String message,
			Boolean status) {
		showOkDialog(icon, context, title, message);
	}

	// The session has expired (401 or 403).
	public void showAlertDialog3(Context context, String title, String message, Boolean status) {
		showOkDialog(null, context, title, message);
	}

	// The reply held a data error.
	public void showAlertDialog4(Context context, String title, String message, Boolean status) {
		showOkDialog(null, context, title, message);
	}

	public void showAlertDialogforlogin(Context context, String title, String message,
			Boolean status) {
		showOkDialog(null, context, title, message);
	}

	public void showAlertDialogTimeout(Context context, String title, String message,
			Boolean status) {
		showOkDialog(null, context, title, message);
	}

	public void showAlertDialogJsonNull(Context context, String title, String message,
			Boolean status) {
		showOkDialog(null, context, title, message);
	}

	public void showAlertDialogSTK(Context context, String title, String message, Boolean status) {
		showOkDialog(null, context, title, message);
	}

	public void showAlertDialogAPN(Context context, String title, String message, Boolean status) {
		showOkDialog(null, context, title, message);
	}

	public void showAmountAlertDialog(Context context, String title, String message,
			Boolean status) {
		showOkDialog(null, context, title, message);
	}

	public void showAlertDialogUPMPError(Drawable icon, Context context, String title,
			String message, Boolean status) {
		showOkDialog(icon, context, title, message);
	}

	/**
	 * Shows the number; the dial button opens the dialer with "tel:" + dialUri, which the caller
	 * has already %-encoded where needed.
	 */
	public void showAlertDialogToDial(final Context context, String title, String shown,
			final String dialUri, Boolean status) {
		// ACTION_DIAL only fills the number into the dialer; no call is placed by this code.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(title)
				.setMessage(shown)
				.setNegativeButton(context.getString(R.string.select_old_or_new_exit_no),
						new DialogInterface.OnClickListener() {
							// The negative button reuses the select_old_or_new_exit_no label and
							// only dismisses.
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(context.getString(R.string.dial_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Log.d("SSD", "SSD AlertDialogManager dial: " + dialUri);
								// The number goes into the Uri as given, so a '#' already written
								// as "%23" is not read as the start of a Uri fragment.
								Intent intent = new Intent(Intent.ACTION_DIAL,
										Uri.parse("tel:" + dialUri));
								context.startActivity(intent);
							}
						});
		AlertDialog alert = alertDialog.create();
		alert.show();
	}

	// The result of a card payment; the button leads to the main tabs.
	public void showAlertDialogForPayment(Context context, String title, String message,
			Boolean status) {
		// The success and error variants build the same dialog; only the title and message the
		// caller passes differ.
		showPaymentDialog(context, title, message);
	}

	public void showAlertDialogForPaymentError(Context context, String title, String message,
			Boolean status) {
		showPaymentDialog(context, title, message);
	}

	/**
	 * The common body of every plain message dialog: the icon only when non-null, and one positive
	 * button labelled legal_ok.
	 */
	private void showOkDialog(Drawable icon, Context context, String title, String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		if (icon != null)
			alertDialog.setIcon(icon);
		alertDialog.setTitle(title)
				.setMessage(message)
				.setPositiveButton(context.getString(R.string.legal_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = alertDialog.create();
		alert.show();
	}

	// The context is the paying Activity, which is finished after the main tabs are started.
	private void showPaymentDialog(final Context context, String title, String message) {
		// The dialog is created first because setCancelable and setButton are called on the dialog
		// itself. With cancel off, Back cannot close it, so the button is the only way out.
		final AlertDialog paymentDialog = new AlertDialog.Builder(context).create();
		paymentDialog.setTitle(title);
		paymentDialog.setMessage(message);
		paymentDialog.setCancelable(false);
		paymentDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				context.getString(R.string.goto_main_page),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent it = new Intent();
						it.setClass(context, SelectHistoricalOrNew.class);
						// The extras are fixed values, the same for every payment result.
						Bundle bundleLegal = new Bundle();
						bundleLegal.putString("User_Name", "1234");
						bundleLegal.putString("User_Passwords", "1234");
						bundleLegal.putString("User_Status", "true");
						bundleLegal.putString("download_ok", "0");
						it.putExtras(bundleLegal);
						// The new screen is started before the caller is finished. The cast means
						// the context must be an Activity, or a ClassCastException is thrown after
						// the start.
						context.startActivity(it);
						((Activity) context).finish();
					}
				});
		paymentDialog.show();
	}
}
