/*
 * Picks, at launch, between forwarding at once and a guide built in code. onCreate reads the
 * intent extra and the stored login flag, then either calls gotoLogin or builds a vertical layout
 * of a title, a text and a button. showPage fills these from two parallel resource arrays indexed
 * by page.
 */
package com.lanrovio.slimduet;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The launcher and the guide. After a login has been recorded (welcomeViewCount/isLogin "YES")
 * it goes straight to LoginActivity; otherwise it shows the five guide pages and then
 * LoginActivity. Opened from MyServices (TAG_USER_LOGIN_COUNT "2") it shows the guide and its
 * last button only closes it.
 */
public class NGRLogo extends Activity {
	/**
	 * pageTitles and pageTexts must keep the same length, because showPage indexes both with page
	 * while the click handler bounds page only by pageTitles.length.
	 */
	private static final int[] pageTitles = { R.string.page_title1, R.string.page_title2,
			R.string.page_title3, R.string.page_title4, R.string.page_title5 };
	private static final int[] pageTexts = { R.string.page1, R.string.page2, R.string.page3,
			R.string.page4, R.string.page5 };
	private TextView titleText;
	private TextView pageText;
	private Button nextButton;
	/**
	 * Starts at 0 and is raised only by the click handler, so it stays in 0..4 for five pages.
	 */
	private int page = 0;
	private boolean fromServices = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Registers even when the screen forwards straight to login, so ExitApplication.exit can
		// finish it either way.
		ExitApplication.addActivity(this);

		Bundle extras = getIntent().getExtras();
		// Missing extras, a missing key or any value but "2" all count as a normal launch.
		fromServices = extras != null && "2".equals(extras.getString("TAG_USER_LOGIN_COUNT"));
		SharedPreferences welcomeViewCount = getSharedPreferences("welcomeViewCount", 0);
		String isLogin = welcomeViewCount.getString("isLogin", "");
		Log.d("SSD", "SSD NGRLogo isLogin: " + isLogin + " fromServices: " + fromServices);
		if (isLogin.equals("YES") && !fromServices) {
			gotoLogin();
			// Returns before any view is built, since gotoLogin has already finished this screen.
			return;
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		titleText = new TextView(this);
		pageText = new TextView(this);
		nextButton = new Button(this);
		layout.addView(titleText);
		layout.addView(pageText);
		layout.addView(nextButton);
		setContentView(layout);

		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With five pages, taps on pages 0 to 3 advance; the tap on page 4 either finishes
				// or goes to login.
				if (page < pageTitles.length - 1) {
					page++;
					showPage();
				} else if (fromServices) {
					finish();
				} else {
					gotoLogin();
				}
			}
		});
		showPage();
	}

	private void showPage() {
		titleText.setText(pageTitles[page]);
		pageText.setText(pageTexts[page]);
		// For example, page 4 of 0..4 gets the complete label and every earlier page gets
		// ok_label.
		nextButton.setText(page < pageTitles.length - 1 ? R.string.ok_label : R.string.complete);
	}

	private void gotoLogin() {
		Intent it = new Intent();
		it.setClass(NGRLogo.this, LoginActivity.class);
		startActivity(it);
		// Finishing keeps Back on LoginActivity from returning to the guide.
		finish();
	}
}
