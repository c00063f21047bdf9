/*
 * Shows one text page, a title and a message taken from the TAG_USER_TITLE and TAG_USER_MESSAGE
 * extras that MySettings supplies, with an image button that closes the page.
 */
package com.lanrovio.slimduet.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanrovio.slimduet.ExitApplication;
import com.lanrovio.slimduet.R;

public class MySettingsLegal extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.legal);
		//按鈕跳出
		ImageButton btn = (ImageButton) findViewById(R.id.imagebutton);
		//把class加入集合
		ExitApplication.addActivity(this);
		
		TextView titleView = (TextView) findViewById(R.id.textView1); 
		TextView messageView = (TextView) findViewById(R.id.textView2); 
		// Needs an extras bundle on the starting intent, because getExtras() is dereferenced
		// directly.
		titleView.setText(getIntent().getExtras().getString("TAG_USER_TITLE"));
		messageView.setText(getIntent().getExtras().getString("TAG_USER_MESSAGE"));

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v){
				
				// Finishing returns to the screen that started this page.
				MySettingsLegal.this.finish();
			}
		});

 }
}
