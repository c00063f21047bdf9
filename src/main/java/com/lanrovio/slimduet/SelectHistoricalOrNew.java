/*
 * Presents a tab screen that hosts four activities, SelectExistingPhoneNo, SelectLocal, MySettings
 * and MyServices, under the tags A_TAB to D_TAB. Four radio buttons act as the tab bar:
 * onCheckedChanged maps each button id to its tag and switches mTabHost to that tab. onCreate
 * stores the incoming User_Status in static fields, builds the four content Intents, registers the
 * listeners and then calls setupIntent, which creates mTabHost and adds the tabs.
 */
package com.lanrovio.slimduet;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.lanrovio.slimduet.services.MyServices;
import com.lanrovio.slimduet.settings.MySettings;
import com.lanrovio.slimduet.util.AlterDialogForChange;

public class SelectHistoricalOrNew extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {
	Button rebackBtn;
	private TabHost mTabHost;

	private String downloadOk;
	private Intent mAIntent;
	private Intent mBIntent;
	private Intent mCIntent;
	private Intent mDIntent;
	/**
	 * Static, so the value outlives this instance and any class in the app can read it; every
	 * onCreate overwrites it.
	 */
	public static String userStatus;
	public static String userTypeStatic;
	AlterDialogForChange alterDialogForChange = new AlterDialogForChange();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_historical_or_new);
		ExitApplication.addActivity(this);
		downloadOk = getIntent().getExtras().getString("download_ok");
		userStatus = getIntent().getExtras().getString("User_Status");

		mAIntent = new Intent(this, SelectExistingPhoneNo.class);
		mBIntent = new Intent(this, SelectLocal.class);
		mCIntent = new Intent(this, MySettings.class);
		mDIntent = new Intent(this, MyServices.class);
		userTypeStatic = userStatus;
		
		((RadioButton) findViewById(R.id.radio_button0))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.radio_button1))
		.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.radio_button2))
		.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.radio_button3))
		.setOnCheckedChangeListener(this);
		// This must run before any radio button is checked, since onCheckedChanged uses mTabHost,
		// which is first set here.
		setupIntent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking one button in a group also unchecks another and fires this listener for both;
		// the isChecked test ignores the unchecking call.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.radio_button0:
				mTabHost.setCurrentTabByTag("A_TAB");

				break;
			case R.id.radio_button1:
				mTabHost.setCurrentTabByTag("B_TAB");
				break;
			case R.id.radio_button2:
				mTabHost.setCurrentTabByTag("C_TAB");
				break;
			case R.id.radio_button3:
				mTabHost.setCurrentTabByTag("D_TAB");
				break;
			}
		}

	}

	private void setupIntent() {
		mTabHost = getTabHost();

		// All four tabs share the same label and icon; only the tag and the content Intent differ,
		// and the tags must match those in onCheckedChanged.
		mTabHost.addTab(buildTabSpec("A_TAB", R.string.topup_services,
				R.drawable.menu_01_2, mAIntent));
		mTabHost.addTab(buildTabSpec("B_TAB", R.string.topup_services,
				R.drawable.menu_01_2, mBIntent));
		mTabHost.addTab(buildTabSpec("C_TAB", R.string.topup_services,
				R.drawable.menu_01_2, mCIntent));
		mTabHost.addTab(buildTabSpec("D_TAB", R.string.topup_services,
				R.drawable.menu_01_2, mDIntent));
	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return this.mTabHost.newTabSpec(tag)
				.setIndicator(getString(resLabel),
						getResources().getDrawable(resIcon))
				.setContent(content);
	}

}
