/*
 * Asks the server to resend the account activation mail and reacts to its answer. onCreate checks
 * connectivity and, when online, runs ProgressTask, which shows a progress dialog and posts to the
 * user's resend_active URL in the background using the login session's cookies. A 200 reply shows
 * a dialog whose OK button opens SelectHistoricalOrNew with the saved auto-login credentials and
 * finishes this screen; any other status or an exception just finishes it.
 */
package com.lanrovio.slimduet.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Window;

import com.lanrovio.slimduet.ExitApplication;
import com.lanrovio.slimduet.LoginActivity;
import com.lanrovio.slimduet.R;
import com.lanrovio.slimduet.SelectHistoricalOrNew;
import com.lanrovio.slimduet.helper.AlertDialogManager;
import com.lanrovio.slimduet.helper.CheckMaqcount;
import com.lanrovio.slimduet.helper.ConnectionDetector;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class ReSendEmail extends Activity {
	private BufferedReader in;
	CheckMaqcount checkMaqcount = new CheckMaqcount(this);
	AlertDialogManager alert = new AlertDialogManager();
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wait_verification_code);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 固定直向
		ExitApplication.addActivity(this);
		// 網路狀態
		ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
		// 若網路不穩
		if (!cd.isConnectingToInternet()) {
			// Show alert dialog
			alert.showAlertDialog(this, getString(R.string.internet_error),
					getString(R.string.internet_error_msg), false);
		} else {
			// Only reached when online; offline, no request is made and only the internet error
			// alert is shown.
			try {
				new ProgressTask(this).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void dialogMsg() {
		Dialog dialog = new AlertDialog.Builder(ReSendEmail.this)
				.setIcon(android.R.drawable.btn_star)
				.setTitle(getString(R.string.legal_provisions1))
				.setMessage(R.string.legal_provisions_detail1)
				.setPositiveButton(R.string.legal_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The user name and password are the ones the login screen saved for
								// auto-login; without it they are empty.
								Intent it = new Intent();
								it.setClass(ReSendEmail.this, SelectHistoricalOrNew.class);
								Bundle bundleLegal = new Bundle();
								bundleLegal.putString("User_Name", getSharedPreferences("userAutoLogin", 0).getString("NAME", ""));
								bundleLegal.putString("User_Passwords", getSharedPreferences("userAutoLogin", 0).getString("PASSWORD", ""));
								// User_Status and download_ok are passed as fixed strings, true
								// and 0, for the next screen.
								bundleLegal.putString("User_Status", "true");
								bundleLegal.putString("download_ok", "0");
								it.putExtras(bundleLegal);
								startActivity(it);
								System.gc();
								ReSendEmail.this.finish();

							}
						}).create();

		dialog.show();
	}

	private void dialogMsgError() {
		Dialog dialog = new AlertDialog.Builder(ReSendEmail.this)
		.setIcon(android.R.drawable.btn_star)
		.setTitle(getString(R.string.legal_provisions2))
		.setMessage(R.string.legal_provisions_detail2)
		.setPositiveButton(R.string.legal_ok2,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent it = new Intent();
						it.setClass(ReSendEmail.this, SelectHistoricalOrNew.class);
						Bundle bundleLegal = new Bundle();
						bundleLegal.putString("User_Name", getSharedPreferences("userAutoLogin", 0).getString("NAME", ""));
						bundleLegal.putString("User_Passwords", getSharedPreferences("userAutoLogin", 0).getString("PASSWORD", ""));
						bundleLegal.putString("User_Status", "true");
						bundleLegal.putString("download_ok", "0");
						it.putExtras(bundleLegal);
						startActivity(it);
						System.gc();
						ReSendEmail.this.finish();

					}
				}).create();

		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

	/**
	 * Its dialog is built from the activity passed in; the request and the reaction to its status
	 * both happen in postData on the worker thread.
	 */
	private class ProgressTask extends AsyncTask<String, Integer, Double> {

		private ProgressDialog pb;
		private Activity activity;
		private Context context;

		public ProgressTask(Activity activity) {
			this.activity = activity;
			context = activity;
			pb = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			// optional : show progress dialog
			pb.setMessage(getText(R.string.please_wait));
			pb.setCancelable(false);
			pb.show();
		}

		@Override
		protected Double doInBackground(String... args) {
			postData();
			return null;
		}

		@Override
		protected void onPostExecute(Double result) {
			// The outcome was already posted with runOnUiThread, so the activity may be finishing
			// by now; the check skips dismissing a dialog that is no longer showing.
			if (pb.isShowing()) {
				pb.dismiss();
			}
		}

		public void postData() {
			if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

			HttpClient client = ConnectionManager.getNewHttpClient(null);
			String postUserDataURL = "";
			// The saved ids from UserAndSubsciberID are used only when both LoginActivity ids are
			// null, and a missing saved id becomes an empty segment. Example: user 12 and
			// subscriber 34 give LOGIN_API_URL/api/user/12/resend_active/34?host=java.
			if (LoginActivity.subscriberId == null
					&& LoginActivity.userId == null) {
				SharedPreferences settingsUserAndSubsciberID = getSharedPreferences(
						"UserAndSubsciberID", 0);
				postUserDataURL = CommonUtilities.LOGIN_API_URL
						+ "/api/user/"
						+ settingsUserAndSubsciberID.getString("LoginUserId", "")
						+ "/resend_active/"
						+ settingsUserAndSubsciberID.getString("LoginSubscriberId",
								"") + "?host=java";
			} else {
				postUserDataURL = CommonUtilities.LOGIN_API_URL + "/api/user/"
						+ LoginActivity.userId + "/resend_active/"
						+ LoginActivity.subscriberId + "?host=java";
			}

			Log.d("SSD", "SSD 發認證信");
			// Giving the client LoginActivity's cookie store sends the session cookies from login
			// with this request; the cast requires getNewHttpClient to return a DefaultHttpClient.
			HttpPost postUserData = new HttpPost(postUserDataURL);

			((DefaultHttpClient) client).setCookieStore(LoginActivity.mCookie);
			postUserData.addHeader("Content-Type",
					"application/x-www-form-urlencoded");
			postUserData.addHeader("User-Agent", "Android");
			try {
				
				HttpResponse response = client.execute(postUserData);
				int statusCode = response.getStatusLine().getStatusCode();
				in = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				// The body is read only to log it; the branches below depend on the status code
				// alone.
				while ((line = in.readLine()) != null) {

					sb.append(line + NL);
				}
				in.close();
				Log.d("SSD", "重發認證信 : " + sb);

				if (response.getStatusLine().getStatusCode() == 200) {

					// Dialogs must be built on the main thread, hence runOnUiThread from this
					// worker.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							dialogMsg();

						}
					});
				} else if (statusCode == 401|| statusCode==400) {

					// 400, 401, 500 and every other non-200 status, like an exception below,
					// finish the screen without any message.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							finish();

						}
					});
				} else if (response.getStatusLine().getStatusCode() == 500) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							finish();

						}
					});

				} else {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							finish();

						}
					});
				}

			} catch (Exception e) {
				// Any failure, including one while reading the response, ends the screen the same
				// way.
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						finish();

					}
				});
			}

		}
	}
}
