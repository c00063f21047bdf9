/*
 * Lets a user ask the server to reset their password. Pressing the request button shows a progress
 * dialog and starts a worker thread. That thread posts the user name from the launching intent,
 * plus a fixed source of app, to the reset_password endpoint. It turns the HTTP status or
 * exception into one boolean flag in a Bundle and sends it to loginHandler, which runs on the main
 * thread, copies the flags into fields and shows one alert. Every alert built here finishes the
 * activity when OK is pressed, so each attempt, whatever its result, closes the screen.
 */
package com.lanrovio.slimduet.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.lanrovio.slimduet.ExitApplication;
import com.lanrovio.slimduet.R;
import com.lanrovio.slimduet.helper.ConnectionDetector;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ForgetPasswordActivity extends Activity {
	private Button requestButton;
	private ProgressDialog loginDialog;
	private ImageButton backMain;
	private int statusCode;
	/**
	 * Outcome flags; loginHandler overwrites all of them on each message and reads them only
	 * within that same call.
	 */
	private boolean login401Error = false, login403Error = false,
			serverError = false, login404Error = false, login423Error = false,
			login404PassWordError = false, login200Success = false,
			login408Error = false, loginPasswordSuccess = false,
			loginPassWordCountError = false, loginTimeOut = false;

	/**
	 * Filled from the message's exception entry, for example http:403 or the text of a caught
	 * exception.
	 */
	private String ExceptionError;

	ConnectionDetector cd;

	/**
	 * Created on the main thread, so handleMessage runs there and may build dialogs; the worker
	 * thread only sends it Bundles.
	 */
	Handler loginHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// Bundle.getBoolean returns false for an absent key, so each message resets every flag
			// and only the one key the worker set stays true.
			login401Error = msg.getData().getBoolean("is401Error");
			serverError = msg.getData().getBoolean("serverError");
			login403Error = msg.getData().getBoolean("is403Error");
			login404Error = msg.getData().getBoolean("is404Error");
			login408Error = msg.getData().getBoolean("is408PasswordError");
			login404PassWordError = msg.getData().getBoolean(
					"is404PasswordError");
			login200Success = msg.getData().getBoolean("is200Success");
			login423Error = msg.getData().getBoolean("is423PasswordError");
			loginTimeOut = msg.getData().getBoolean("istimeout");
			ExceptionError = msg.getData().getString("exception");
			loginPassWordCountError = msg.getData().getBoolean(
					"isPassWordCountError");
			loginPasswordSuccess = msg.getData()
					.getBoolean("isPasswordSuccess");

			// The chain picks the first true flag in this order; the worker sets one flag per
			// message, e.g. status 403 sets is403Error and reaches the user_suspend branch. If no
			// flag is true, no dialog appears.
			if (serverError) {
				showAlertDialogForPassword(
						getResources().getDrawable(R.drawable.login_error_icon),
						ForgetPasswordActivity.this,
						getString(R.string.server_error),
						getString(R.string.server_error_please_wait), false);
			} else if (login404Error) {
				showAlertDialogForPassword(
						getResources().getDrawable(R.drawable.login_error_icon),
						ForgetPasswordActivity.this,
						getString(R.string.login_failed),
						getString(R.string.approvestatus_error), false);
			} else if (loginTimeOut) {
				showAlertDialogForPassword(
						getResources().getDrawable(R.drawable.login_error_icon),
						ForgetPasswordActivity.this,
						getString(R.string.remind),
						getString(R.string.request_timeout), false);
			} else if (login423Error) {
				showAlertDialogForPassword(
						getResources().getDrawable(R.drawable.login_error_icon),
						ForgetPasswordActivity.this,
						getString(R.string.login_failed),
						getString(R.string.login_more_than_number), false);
			} else if (login401Error) {
				showAlertDialogForPassword(
						getResources().getDrawable(R.drawable.login_error_icon),
						ForgetPasswordActivity.this,
						getString(R.string.login_failed),
						getString(R.string.approvestatus_error), false);
			} else if (login403Error) {
				showAlertDialogForPassword(
						getResources().getDrawable(R.drawable.login_error_icon),
						ForgetPasswordActivity.this,
						getString(R.string.login_failed),
						getString(R.string.user_suspend), false);
			} else if (login408Error) {
				showAlertDialogForPassword(
						getResources().getDrawable(R.drawable.login_error_icon),
						ForgetPasswordActivity.this,
						getString(R.string.login_failed),
						getString(R.string.sms_error), false);
			} else if (loginPasswordSuccess) {
				showAlertDialogForPassword(
						getResources().getDrawable(R.drawable.login_acc_icon),
						ForgetPasswordActivity.this,
						getString(R.string.remind),
						getString(R.string.wait_new_password), false);
			} else if (loginPassWordCountError) {
				// Reached by status 401, which the worker reports as isPassWordCountError rather
				// than is401Error.
				showAlertDialogForPassword(
						getResources().getDrawable(R.drawable.login_error_icon),
						ForgetPasswordActivity.this,
						getString(R.string.login_failed),
						getString(R.string.more_than_number), false);
			} else if (login404PassWordError) {
				// Reached by status 404, by any status without its own branch (the worker throws
				// for those) and by any exception not caught by a more specific clause.
				showAlertDialogForPassword(
						getResources().getDrawable(R.drawable.login_error_icon),
						ForgetPasswordActivity.this,
						getString(R.string.login_failed),
						getString(R.string.invalid_user_password), false);
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forget_password);

		ExitApplication.addActivity(this);
		requestButton = (Button) findViewById(R.id.set_password_request);
		backMain = (ImageButton) findViewById(R.id.ibackMain);

		backMain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		requestButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Kept in a field so the worker's finally block can dismiss it whatever the
				// outcome.
				loginDialog = ProgressDialog.show(
						ForgetPasswordActivity.this,
						getString(R.string.please_wait),
						getString(R.string.connection), true);
				new Thread() {

					public void run() {

						try {

							HttpParams httpParameters = new BasicHttpParams();
							// Pool limits and timeouts come from CommonUtilities; exceeding
							// timeoutConnection or timeoutSocket surfaces as
							// ConnectTimeoutException or SocketTimeoutException in the catches
							// below.
							ConnManagerParams
									.setMaxTotalConnections(httpParameters, CommonUtilities.MAX_TOTAL_CONNECTIONS);
							ConnManagerParams.setTimeout(httpParameters, CommonUtilities.WAIT_TIMEOUT);
							HttpConnectionParams.setConnectionTimeout(
									httpParameters,
									CommonUtilities.timeoutConnection);
							HttpConnectionParams.setSoTimeout(httpParameters,
									CommonUtilities.timeoutSocket);

							ConnPerRouteBean connPerRoute = new ConnPerRouteBean(
									CommonUtilities.MAX_ROUTE_CONNECTIONS);
							ConnManagerParams.setMaxConnectionsPerRoute(
									httpParameters, connPerRoute);

							HttpClient httpclient = ConnectionManager
									.getNewHttpClient(httpParameters);

							HttpPost httpPost = new HttpPost(
									CommonUtilities.LOGIN_API_URL
											+ "/api/reset_password/");
							httpPost.addHeader("Content-Type",
									"application/x-www-form-urlencoded");
							httpPost.addHeader("User-Agent", "Android");

							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
									1);
							// The user name must arrive as the User_Name extra of the launching
							// intent; if the intent has no extras, getExtras returns null and the
							// resulting exception reaches the generic catch, shown as invalid user
							// or password.
							nameValuePairs.add(new BasicNameValuePair(
									"username", getIntent().getExtras().getString(
											"User_Name")));
							nameValuePairs.add(new BasicNameValuePair(
									"source", "app"));

							// Encodes the two pairs as username=...&source=app, matching the form
							// Content-Type header set above.
							httpPost.setEntity(new UrlEncodedFormEntity(
									nameValuePairs));
							HttpResponse response = httpclient.execute(httpPost);
							statusCode = response.getStatusLine().getStatusCode();
							// The body is never read; only the status code is kept before the
							// connection manager is shut down.
							httpclient.getConnectionManager().shutdown();
							Log.d("TAG", "SSD 忘記密碼 status.." + statusCode);

							if (statusCode == 200) {
								// success
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putBoolean("isPasswordSuccess", true);
								bundle.putString("exception", "http:200");
								message.setData(bundle);
								loginHandler.sendMessage(message);

							} else if (statusCode == 401) {
								// error
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putBoolean("isPassWordCountError", true);
								bundle.putString("exception", "http:401");
								message.setData(bundle);
								loginHandler.sendMessage(message);

							} else if (statusCode == 403) {
								// error
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putBoolean("is403Error", true);
								bundle.putString("exception", "http:403");
								message.setData(bundle);
								loginHandler.sendMessage(message);

							} else if (statusCode == 408) {
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putBoolean("is408PasswordError", true);
								bundle.putString("exception", "http:408");
								message.setData(bundle);
								loginHandler.sendMessage(message);

							} else if (statusCode == 404) {
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putBoolean("is404PasswordError", true);
								bundle.putString("exception", "http:404");
								message.setData(bundle);
								loginHandler.sendMessage(message);

							} 
							else if (statusCode >= 500) {

								// Any code from 500 up, e.g. 502 or 503, is reported as
								// serverError with the text http:500.
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putBoolean("serverError", true);
								bundle.putString("exception", "http:500");
								message.setData(bundle);
								loginHandler.sendMessage(message);

							}
							else {
								// Codes without a branch, such as 302 or 400, become an exception
								// so the generic catch reports them as is404PasswordError.
								throw new Exception();
							}

						} catch (ClientProtocolException e) {
							// The two timeout exceptions and ClientProtocolException are
							// subclasses of IOException, so they must be caught before the
							// IOException clause; all four I/O cases set istimeout and show the
							// request_timeout alert.
							Message message = new Message();
							Bundle bundle = new Bundle();
							bundle.putBoolean("istimeout", true);
							bundle.putString("exception",
									"ClientProtocol" + e.toString());
							message.setData(bundle);
							loginHandler.sendMessage(message);
							e.printStackTrace();
						} catch (SocketTimeoutException e) {
							Log.i("SSD", "SocketTimeOut");
							Message message = new Message();
							Bundle bundle = new Bundle();
							bundle.putBoolean("istimeout", true);
							bundle.putString("exception",
									"response Time out" + e);
							message.setData(bundle);
							loginHandler.sendMessage(message);
							e.printStackTrace();
						} catch (ConnectTimeoutException e) {
							Log.i("SSD", "ConnectTimeout");
							Message message = new Message();
							Bundle bundle = new Bundle();
							bundle.putBoolean("istimeout", true);
							bundle.putString("exception",
									"request Time out" + e.toString());
							message.setData(bundle);
							loginHandler.sendMessage(message);
							e.printStackTrace();
						} catch (IOException e) {
							Message message = new Message();
							Bundle bundle = new Bundle();
							bundle.putBoolean("istimeout", true);
							bundle.putString("exception", e.toString());
							message.setData(bundle);
							loginHandler.sendMessage(message);
							e.printStackTrace();
						} catch (Exception e) {
							Message message = new Message();
							Bundle bundle = new Bundle();
							bundle.putBoolean("is404PasswordError", true);
							bundle.putString("exception", e.toString());
							message.setData(bundle);
							loginHandler.sendMessage(message);
							e.printStackTrace();
						} finally {

							// Runs after the result message has been queued, so the progress
							// dialog is dismissed on every path, including exceptions.
							loginDialog.dismiss();
						}

					}
				}.start();
			}
		});
	}

	// ****Reset Password use ****//
	public void showAlertDialogForPassword(Drawable icon, Context context,
			String title, String message, Boolean status) {
		// Every caller passes status false, which is non-null, so title, message and a
		// non-cancelable OK button are set; a null status would leave a dialog without them.
		// Pressing OK dismisses the dialog and finishes the activity.
		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(context);

		if (status != null)
			// Setting alert dialog title
			alertDialog2.setTitle(title)
					// Setting alert dialog message
					.setMessage(message)
					.setCancelable(false)
					.setNegativeButton(context.getString(R.string.legal_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									dialog.dismiss();
									finish();
								}
							});

		// create an alert dialog
		AlertDialog alert2 = alertDialog2.create();
		alert2.show();
	}

}
