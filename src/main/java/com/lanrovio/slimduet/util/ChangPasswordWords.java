/*
 * Lets a signed-in user change a password. The three form fields are checked locally, then a
 * background thread posts the old and new values as JSON to the change_password endpoint, using
 * the cookie store from LoginActivity. The thread turns the HTTP status or the exception into a
 * single boolean key in a Bundle and sends it to checkPasswordWordHandler, which chooses the
 * dialog to show. A ProgressDialog is shown before the thread starts and is dismissed in the
 * thread's finally block. Only a 202 reply leads to the dialog that finishes the activity.
 */
package com.lanrovio.slimduet.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lanrovio.slimduet.ExitApplication;
import com.lanrovio.slimduet.LoginActivity;
import com.lanrovio.slimduet.R;
import com.lanrovio.slimduet.helper.AlertDialogManager;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangPasswordWords extends Activity implements View.OnClickListener{
	private EditText oldPincode;
	private EditText newPinCode;
	private EditText confirmPinCode;
	private Button submitButton;
	private ImageButton backMainButton;
	private ProgressDialog getChangPasswordDialog;
	private String oldString, newString, confirmString;
	AlertDialogManager alert = new AlertDialogManager();
	/**
	 * Every handled message overwrites these flags, because absent Bundle keys read as false. They
	 * hold only the outcome of the most recent request.
	 */
	private boolean checkPasswordWord400 = false;
	private boolean checkPasswordWord401 = false;
	private boolean checkPasswordWord403 = false;
	private boolean checkPasswordWord404 = false;
	private boolean checkPasswordWord406 = false;
	private boolean checkPasswordWord202 = false;
	private boolean checkPasswordWordServerError = false;
	private boolean checkPasswordWordTimeout = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_change_password);
		ExitApplication.addActivity(this);
		
		oldPincode = (EditText) findViewById(R.id.user_chage_oldpassword);
		newPinCode = (EditText) findViewById(R.id.user_chage_newpassword);
		confirmPinCode = (EditText) findViewById(R.id.user_chage_newpassword_again);
		submitButton = (Button) findViewById(R.id.button_submit);
		backMainButton = (ImageButton) findViewById(R.id.backMain);
		
		submitButton.setOnClickListener(this);
		backMainButton.setOnClickListener(this);
	}
	

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch(viewId){
			case R.id.button_submit:
				oldString = oldPincode.getText().toString();
				newString = newPinCode.getText().toString();
				confirmString = confirmPinCode.getText().toString();
				
				// The checks run in order: empty fields first, then the length and match rules,
				// which apply only when all three values have at least six characters. For
				// example, old "abcdef", new "123456", confirm "123457" gives the mismatch toast.
				// Old "abc" with matching new values falls through to the format toast, as does
				// any short field even when the new values differ.
				if (oldString.equals("") || newString.equals("") || confirmString.equals("")) {
					Toast.makeText(this, getString(R.string.make_sure_the_data_again_changepassword),
							Toast.LENGTH_LONG).show();
				}else if(oldString.length() >= 6 && newString.length() >= 6 && confirmString.length() >= 6 && !newString.equals(confirmString)){
					Toast.makeText(this, getString(R.string.newandold_notthesame),
							Toast.LENGTH_LONG).show();
				}else if(oldString.length() >= 6 && newString.length() >= 6 && confirmString.length() >= 6 && newString.equals(confirmString)){
					changePasswordForSSD(ChangPasswordWords.this, oldString, newString);
				}else{
					Toast.makeText(this, getString(R.string.password_format),
							Toast.LENGTH_LONG).show();
				}
			break;
			case R.id.backMain:
				finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Posts the password change request and reports the response status
	 * (406, 401, 400, 403, 202, timeout or other error) to
	 * checkPasswordWordHandler.
	 */
	public void changePasswordForSSD(final Context context,
			final String oldString, final String newString) {
		Log.d("SSD", "SSD changePasswordForSSD");
		// Shown on the UI thread before the worker starts, so it covers the whole request. In this
		// class, only the worker's finally block dismisses it.
		getChangPasswordDialog = ProgressDialog.show(ChangPasswordWords.this,
				getString(R.string.please_wait), getString(R.string.reading),
				true);
		Thread checkPasswordWordThread = new Thread() {
			@Override
			public void run() {
				try {
					HttpParams httpParameters = new BasicHttpParams();
					ConnManagerParams.setMaxTotalConnections(httpParameters,
							CommonUtilities.MAX_TOTAL_CONNECTIONS);
					ConnManagerParams.setTimeout(httpParameters,
							CommonUtilities.WAIT_TIMEOUT);
					// Set the timeout in milliseconds until a connection is
					// established.
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							CommonUtilities.timeoutConnection);
					// Set the default socket timeout (SO_TIMEOUT)
					// in milliseconds which is the timeout for waiting for data.
					HttpConnectionParams.setSoTimeout(httpParameters,
							CommonUtilities.timeoutSocket);

					ConnPerRouteBean connPerRoute = new ConnPerRouteBean(
							CommonUtilities.MAX_ROUTE_CONNECTIONS);
					ConnManagerParams.setMaxConnectionsPerRoute(httpParameters,
							connPerRoute);

					HttpClient httpClient = ConnectionManager
							.getNewHttpClient(httpParameters);

					// The cast below assumes getNewHttpClient returns a DefaultHttpClient. If it
					// does not, the ClassCastException lands in the generic catch and is reported
					// as is404Error. Sharing LoginActivity.mCookie sends the session cookies from
					// login with this request.
					HttpPost httpPost = new HttpPost(
							CommonUtilities.LOGIN_API_URL + "/api/change_password/");
					((DefaultHttpClient) httpClient)
							.setCookieStore(LoginActivity.mCookie);

					httpPost.addHeader("Content-Type", "application/json");
					httpPost.addHeader("User-Agent", "Android");

					JSONObject param = new JSONObject();

					param.put("old_password", oldString);
					param.put("new_password", newString);

					// The body is a JSON object with old_password and new_password fields, and the
					// Content-Type header set above labels it as JSON.
					StringEntity se = new StringEntity(param.toString());
					httpPost.setEntity(se);

					HttpResponse response = httpClient
							.execute(httpPost);

					int statusCode = response.getStatusLine().getStatusCode();
					// The status code is read before shutdown, and the branches below never read
					// the response body. Closing the connection manager here therefore loses
					// nothing they need.
					httpClient.getConnectionManager().shutdown();

					// Each branch sends exactly one key. 406, 401, 400 and 403 map to their own
					// error keys, 202 maps to is202Success, and every other status, including 200,
					// maps to serverError.
					if (statusCode == 406) {
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putBoolean("is406Error", true);
						message.setData(bundle);
						checkPasswordWordHandler.sendMessage(message);
					} else if (statusCode == 401) {
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putBoolean("is401Error", true);
						message.setData(bundle);
						checkPasswordWordHandler.sendMessage(message);
					} else if (statusCode == 400) {
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putBoolean("is400Error", true);
						message.setData(bundle);
						checkPasswordWordHandler.sendMessage(message);
					} else if (statusCode == 403) {
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putBoolean("is403Error", true);
						message.setData(bundle);
						checkPasswordWordHandler.sendMessage(message);
					} else if (statusCode == 202) {
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putBoolean("is202Success", true);
						message.setData(bundle);
						checkPasswordWordHandler.sendMessage(message);
					} else {
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putBoolean("serverError", true);
						message.setData(bundle);
						checkPasswordWordHandler.sendMessage(message);
					}

				} catch (ConnectTimeoutException e) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putBoolean("istimeoutError", true);
					message.setData(bundle);
					checkPasswordWordHandler.sendMessage(message);
				} catch (SocketTimeoutException e) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putBoolean("istimeoutError", true);
					message.setData(bundle);
					checkPasswordWordHandler.sendMessage(message);
				} catch (IOException e) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putBoolean("istimeoutError", true);
					message.setData(bundle);
					checkPasswordWordHandler.sendMessage(message);
				} catch (JSONException e) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putBoolean("is404Error", true);
					message.setData(bundle);
					checkPasswordWordHandler.sendMessage(message);
				} catch (Exception e) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putBoolean("is404Error", true);
					message.setData(bundle);
					checkPasswordWordHandler.sendMessage(message);
					e.printStackTrace();
				} finally {
					// Runs on success and failure alike, after the message has been sent, so the
					// spinner is removed whatever the outcome.
					getChangPasswordDialog.dismiss();
				}
			}
		};
		checkPasswordWordThread.start();
	}

	/**
	 * Created by a field initializer with the no-argument constructor, so it binds to the Looper
	 * of the thread that constructs the activity, which is the main thread. handleMessage
	 * therefore runs there and can touch views and show dialogs.
	 */
	Handler checkPasswordWordHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			checkPasswordWord400 = msg.getData().getBoolean("is400Error");
			checkPasswordWord401 = msg.getData().getBoolean("is401Error");
			checkPasswordWord403 = msg.getData().getBoolean("is403Error");
			checkPasswordWord404 = msg.getData().getBoolean("is404Error");
			checkPasswordWord406 = msg.getData().getBoolean("is406Error");
			checkPasswordWord202 = msg.getData().getBoolean("is202Success");
			checkPasswordWordTimeout = msg.getData().getBoolean("istimeoutError");
			checkPasswordWordServerError = msg.getData().getBoolean("serverError");

			// Each message carries only one true key, so the fixed order of this chain does not
			// change the result. serverError has no branch of its own and, like a timeout, reaches
			// the request-timeout alert.
			if (checkPasswordWord400) {
				DialogEditinfor(ChangPasswordWords.this, getString(R.string.error_item),
						getString(R.string.password_format));
			} else if (checkPasswordWord401) {
				alert.showAlertDialog3(ChangPasswordWords.this,
						getString(R.string.remind),
						getString(R.string.connection_is_expired), false);
			} else if (checkPasswordWord404) {
				alert.showAlertDialogJsonNull(ChangPasswordWords.this,
						getString(R.string.remind),
						getString(R.string.json_data_iserror), false);
			} else if (checkPasswordWord403) {
				alert.showAlertDialog2(getResources().getDrawable(
						R.drawable.login_error_icon), ChangPasswordWords.this,
						getString(R.string.login_failed),
						getString(R.string.user_suspend), false);
			} else if (checkPasswordWord202) {
				// Only the 202 path shows the dialog whose button finishes this activity.
				DialogEditinforSusscee(
						ChangPasswordWords.this,
						getString(R.string.pin_code_change_success),
						getString(R.string.next_login)
						);
			} else if (checkPasswordWord406) {
				// A 406 is shown as a wrong old password and reuses the re-edit dialog with a
				// different message.
				DialogEditinfor(ChangPasswordWords.this,
						getString(R.string.error_item),
						getString(R.string.old_password_error));
			} else if(checkPasswordWordTimeout) {
				alert.showAlertDialogTimeout(ChangPasswordWords.this,
						getString(R.string.remind),
						getString(R.string.request_timeout), false);
			}else{
				alert.showAlertDialogTimeout(ChangPasswordWords.this,
						getString(R.string.remind),
						getString(R.string.request_timeout), false);
			}
		}

	};
	
	/**
	 * Shows an error dialog whose button closes it so the user can edit again.
	 */
	public void DialogEditinfor(final Context context,
			String title, String messageString) {
		AlertDialog addUserOk;
		addUserOk = new AlertDialog.Builder(context).create();
		addUserOk.setTitle(title);
		addUserOk.setMessage(messageString);
		addUserOk.setCancelable(false);
		// Dismissing only closes the dialog and leaves the form contents in place, so the user can
		// correct them and resubmit.
		addUserOk.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.reedit),
			 new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int which) {
					 addUserOk.dismiss();
				 }});
		addUserOk.show();
	}
	
	public void DialogEditinforSusscee(final Context context,
			String title, String messageString) {
		AlertDialog addUserOk;
		addUserOk = new AlertDialog.Builder(context).create();
		addUserOk.setTitle(title);
		addUserOk.setMessage(messageString);
		// Non-cancelable, so the only way out is the button. It finishes the activity and returns
		// to whatever activity lies below it in the back stack.
		addUserOk.setCancelable(false);
		addUserOk.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.goto_main_page),
			 new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int which) {
					 ChangPasswordWords.this.finish();
				 }});
		addUserOk.show();
	}
}
