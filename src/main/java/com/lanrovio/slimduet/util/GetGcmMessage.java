/*
 * Shows the most recently stored notification text by reading msgField from the msgdata
 * preferences into a text view, or a blank view if nothing was saved.
 */
package com.lanrovio.slimduet.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.lanrovio.slimduet.ExitApplication;
import com.lanrovio.slimduet.R;

@SuppressWarnings("deprecation")
public class GetGcmMessage extends Activity {
	TextView mtextNotifucation;
	private SharedPreferences settingsmsg;

	AsyncTask<Void, Void, Void> mRegisterTask;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_notification);
		mtextNotifucation = (TextView) findViewById(R.id.textNotifucation);
		// Mode 0 is private; the text is read once, when the screen is created.
		settingsmsg = getSharedPreferences("msgdata", 0);
		mtextNotifucation.setText(settingsmsg.getString("msgField", ""));

		ExitApplication.addActivity(this);
	}
}
