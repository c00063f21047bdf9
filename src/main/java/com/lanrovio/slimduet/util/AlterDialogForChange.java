/*
 * Shows a modal two-button dialog. Its positive button opens the Register activity with a fixed
 * set of extras plus the caller's status string, and its negative button only closes the dialog.
 */
package com.lanrovio.slimduet.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lanrovio.slimduet.R;
import com.lanrovio.slimduet.Register;

public class AlterDialogForChange {
	

	/**
	 * context is used both to build the dialog and to start Register, so it should be an Activity
	 * context. AlertDialog needs one in order to show, and startActivity from a non-Activity
	 * context without FLAG_ACTIVITY_NEW_TASK throws.
	 */
	public void JoinMAQ(final Context context, String joinTitle, String joinMeg, final String status){
		AlertDialog joinMember;
		 joinMember = new AlertDialog.Builder(context).create();
		 joinMember.setTitle(joinTitle);
		 joinMember.setMessage(joinMeg);
		 // Non-cancelable, so the back key and outside taps are ignored and the user has to pick
		 // one of the two buttons.
		 joinMember.setCancelable(false);
       	 joinMember.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.go_to_edit_maq),
       			 new DialogInterface.OnClickListener() {
       				 public void onClick(DialogInterface dialog, int which) {
				         	 Intent intentMaq = new Intent(context, Register.class);

					         Bundle bundleLegal = new Bundle();
					         bundleLegal.putString("User_Name", "1234");
					         bundleLegal.putString("User_Passwords", "1234");
					         bundleLegal.putString("TAG_USER_STATUS", "true");
					         bundleLegal.putString("TAG_STATUS", status);
					         intentMaq.putExtras(bundleLegal);
					         
					         context.startActivity(intentMaq);

       				 }});
       	 joinMember.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.new_or_old_exit_no),
       			 new DialogInterface.OnClickListener() {
       				 public void onClick(DialogInterface dialog, int which){
       				 
       				 }
       	 });
       	 joinMember.show();
	}

}
