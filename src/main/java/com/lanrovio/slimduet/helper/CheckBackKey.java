/*
 * Intercepts the back key: on a back press it shows a confirmation dialog whose positive button
 * calls ExitApplication.exit() and whose negative button only closes the dialog, and it tells the
 * caller whether the key was consumed.
 */
package com.lanrovio.slimduet.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.lanrovio.slimduet.ExitApplication;
import com.lanrovio.slimduet.R;

public class CheckBackKey {
	public static boolean getOnKeyDown(Context context,int keyCode, KeyEvent event) {
		boolean key = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			key = true;
			new AlertDialog.Builder(context)
					.setIcon(R.drawable.login_error_icon)
					.setTitle(context.getString(R.string.remind))
					.setMessage(context.getString(R.string.leave_the_program))
					.setNegativeButton(
							context.getString(R.string.select_old_or_new_exit_no),
							new DialogInterface.OnClickListener() {
								// Empty on purpose: AlertDialog buttons dismiss the dialog
								// themselves, so choosing No just returns to the current screen.
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}

							})
					.setPositiveButton(
							context.getString(R.string.legal_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									ExitApplication.exit();
								}
							}).show();

		}
		// True only for KEYCODE_BACK, so the caller can report the event as handled while the
		// dialog decides; other keys return false and show nothing.
		return key;
	}

}
