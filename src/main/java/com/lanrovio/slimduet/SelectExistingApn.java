/*
 * Shows an existing APN profile read-only and offers a shortcut to the system APN settings. The
 * launching intent must carry a string list under TAG_mStringList with at least seven entries;
 * positions 5, 4, 1, 6, 0 and 3 fill the profile name, home page, WAP, proxy, port and MMSC
 * fields.
 */
package com.lanrovio.slimduet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectExistingApn extends Activity {
	private ImageButton backMainButton;
	ArrayList<String> mStringList = new ArrayList<String>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window. FEATURE_NO_TITLE);
		setContentView(R.layout.apn_setting);
		ExitApplication.addActivity(this);
		
		final TextView profileName = (TextView) findViewById(R.id.Edit_ProfileName);
		final TextView homePage = (TextView) findViewById(R.id.Edit_HomePage);
		final TextView wap = (TextView) findViewById(R.id.Edit_Wap);
		final TextView proxyGI = (TextView) findViewById(R.id.Edit_ProxyGI);
		final TextView port = (TextView) findViewById(R.id.Edit_Port);
		final TextView mmsc = (TextView) findViewById(R.id.Edit_Mmsc);
		
		Button goAPNsetting = (Button) findViewById(R.id.button_APN);
		backMainButton = (ImageButton)findViewById(R.id.backMain);
		backMainButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SelectExistingApn.this.finish();
			}
		});
		
		// Each field is made non-focusable and non-long-clickable, so it only displays its value.
		profileName.setFocusable(false); 
		profileName.setFocusableInTouchMode(false); 
		profileName.setLongClickable(false);
		homePage.setFocusable(false); 
		homePage.setFocusableInTouchMode(false); 
		homePage.setLongClickable(false);
		wap.setFocusable(false); 
		wap.setFocusableInTouchMode(false); 
		wap.setLongClickable(false);
		proxyGI.setFocusable(false); 
		proxyGI.setFocusableInTouchMode(false); 
		proxyGI.setLongClickable(false);
		port.setFocusable(false); 
		port.setFocusableInTouchMode(false); 
		port.setLongClickable(false);
		mmsc.setFocusable(false); 
		mmsc.setFocusableInTouchMode(false); 
		mmsc.setLongClickable(false);
		
		// Replaces the empty list created with the field. Missing extras, a missing list or a list
		// shorter than seven entries make onCreate throw.
		mStringList = getIntent().getExtras().getStringArrayList("TAG_mStringList");
		
		profileName.setText(mStringList.get(5));
		homePage.setText(mStringList.get(4));
		wap.setText(mStringList.get(1));
		proxyGI.setText(mStringList.get(6));
		port.setText(mStringList.get(0));
		mmsc.setText(mStringList.get(3));
		
		goAPNsetting.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the platform's APN settings screen, where the profile can be changed.
				Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);
				SelectExistingApn.this.startActivity(intent);
			}
		});
  
	}
}
