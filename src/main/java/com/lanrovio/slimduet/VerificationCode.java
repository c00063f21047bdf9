/*
 * Uploads the personal data passed in this activity's launching Intent to the server. On create,
 * if the device is online, it starts a background task. That task first asks the server whether
 * subscriber data already exists, then posts the data as JSON to either the create or the update
 * endpoint. User and subscriber ids come from LoginActivity's static fields, or else from the
 * saved preferences. The HTTP status picks which dialog is posted to the UI thread, and the
 * success and error dialogs both move on to SelectHistoricalOrNew.
 */
package com.lanrovio.slimduet;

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
import android.util.Base64;
import android.util.Log;
import android.view.Window;

import cn.jpush.android.api.JPushInterface;

import com.google.android.gcm.GCMRegistrar;
import com.lanrovio.slimduet.helper.AlertDialogManager;
import com.lanrovio.slimduet.helper.CheckMaqcount;
import com.lanrovio.slimduet.helper.ConnectionDetector;
import com.lanrovio.slimduet.util.CommonUtilities;
import com.lanrovio.slimduet.util.ConnectionManager;
import com.logentries.android.AndroidLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上傳個人資料Activity
 */
public class VerificationCode extends Activity {
	private BufferedReader in;
	/**
	 * Assigned in onCreate only on the online branch, before the task starts. Both countMaq and
	 * postData read it, so they depend on that order.
	 */
	private SharedPreferences settingsUserAndSubsciberID;
	/**
	 * Push registration id, filled in postData from GCM or JPush depending on the login channel.
	 */
	private String DevicesID;
	CheckMaqcount checkMaqcount = new CheckMaqcount(this);
	private AndroidLogger logger;
	AlertDialogManager alert = new AlertDialogManager();
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wait_verification_code);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
		ExitApplication.addActivity(VerificationCode.this);
		
		// Connection detector class
		ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
		logger = CommonUtilities.logger(getApplicationContext());
		
		logger.info("SSD MAQ onCreate ");
		//確認網路連線
		if (!cd.isConnectingToInternet()) {
			// Internet Connection is not present
			alert.showAlertDialog(VerificationCode.this, getString(R.string.internet_error),getString(R.string.internet_error_msg), false);
		}else{
			// Internet Connection is present
			try{		
				// Mode 0 is Context.MODE_PRIVATE. This must be set before the task below runs,
				// because the task's fallback ids come from these preferences.
				settingsUserAndSubsciberID = getSharedPreferences("UserAndSubsciberID", 0);	
				// Any exception while starting the task is only printed; no dialog is shown and
				// the activity stays on the wait layout.
				new ProgressTask(VerificationCode.this).execute();		
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//檢查是否已上傳過個人資料, 未上傳過回傳true
	private  Boolean countMaq(){
		JSONObject userData = null;
		// The static login id wins; the saved LoginUserId preference is used only when it is null.
		if(LoginActivity.userId!=null){
			userData=checkMaqcount.getMaqcount(this,CommonUtilities.LOGIN_API_URL+"/api/lanbemex/MAQ/ssd/user/"+LoginActivity.userId+"/subscriber_data/query?host=java");
		}else{
			userData=checkMaqcount.getMaqcount(this,CommonUtilities.LOGIN_API_URL+"/api/lanbemex/MAQ/ssd/user/"+settingsUserAndSubsciberID.getString("LoginUserId", "")+"/subscriber_data/query?host=java");
		}

		try {
			if(userData!= null && userData.getString("first_name")!= null){
				Log.d("SSD", "MAQ 有做過");
				logger.info("SSD MAQ 有做過");
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return true;
	}
	
	/**
	 * 資料上傳成功對話框
	 */
	private void dialogMsg(){
			// The dialog cannot be cancelled, so its button is the only way out. The button opens
			// SelectHistoricalOrNew and finishes this activity, so Back does not return to the
			// wait screen.
			Dialog dialog = new AlertDialog.Builder(VerificationCode.this)
			.setTitle(getString(R.string.remind))
			.setCancelable(false)
			.setMessage(R.string.maq_save_ok)
			.setPositiveButton(R.string.maq_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//跳頁
					Intent it = new Intent();
					it.setClass(VerificationCode.this, SelectHistoricalOrNew.class);
					Bundle bundleLegal = new Bundle();  
					// These extras are passed as fixed literal values and are identical in both
					// dialogs.
					bundleLegal.putString("User_Name", "886123");  
					bundleLegal.putString("User_Passwords", "886123");
					bundleLegal.putString("User_Status", "true");  	
					bundleLegal.putString("download_ok", "0");
					it.putExtras(bundleLegal);  
					VerificationCode.this.startActivity(it);
					System.gc();	
					VerificationCode.this.finish();
				}
			}).create();
			dialog.show();
	}

	/**
	 * 資料上傳失敗對話框
	 */
	private void dialogMsgError(){	
			// Navigation matches dialogMsg exactly; only the message and the button label differ.
			Dialog dialog = new AlertDialog.Builder(VerificationCode.this)
			.setTitle(getString(R.string.remind))
			.setMessage(R.string.maq_save_fail)
			.setCancelable(false)
			.setPositiveButton(R.string.goto_main_page,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//跳頁
					Intent it = new Intent();
					it.setClass(VerificationCode.this, SelectHistoricalOrNew.class);			
					Bundle bundleLegal = new Bundle();  
					bundleLegal.putString("User_Name", "886123");  
					bundleLegal.putString("User_Passwords", "886123");
					bundleLegal.putString("User_Status", "true");  	
					bundleLegal.putString("download_ok", "0");
					it.putExtras(bundleLegal);  
					VerificationCode.this.startActivity(it);
					System.gc();	
					VerificationCode.this.finish();
				}
			}).create();
			dialog.show();
	}
	
	/**
	 * Call SubFunction 
	 * 1.檢查是否有上傳過資料
	 * 2.上傳個人資料跟訊息頻道
	 */
	private class ProgressTask extends AsyncTask<String, Integer, Double>{
		private Activity activity;
		private Context context;
		private ProgressDialog pb;		
		private AndroidLogger logger;
		public ProgressTask(Activity activity) {
			this.activity = activity;
			context = activity;
			// Uses the outer activity's application context, and is separate from the outer logger
			// field.
			logger = CommonUtilities.logger(getApplicationContext());
			pb = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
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
			
			// Always dismisses the progress dialog, whatever the outcome. The outcome dialogs are
			// posted separately from postData through runOnUiThread.
			if (pb.isShowing()) {
				pb.dismiss();
			}
		}

		/**
		 * Builds a client with the pool limits and timeouts from CommonUtilities, chooses the
		 * endpoint, sends one POST, and maps the result to a dialog.
		 */
		public void postData() {			
			// StrictMode was added in API 9, one above FROYO, so this check keeps the call off
			// older devices.
			if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
			HttpParams httpParameters = new BasicHttpParams();

			ConnManagerParams.setMaxTotalConnections(httpParameters, CommonUtilities.MAX_TOTAL_CONNECTIONS);
			ConnManagerParams.setTimeout(httpParameters, CommonUtilities.WAIT_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					CommonUtilities.timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters,
					CommonUtilities.timeoutSocket);
			ConnPerRouteBean connPerRoute = new ConnPerRouteBean(CommonUtilities.MAX_ROUTE_CONNECTIONS);
			ConnManagerParams.setMaxConnectionsPerRoute(httpParameters,
					connPerRoute);
			HttpClient client = ConnectionManager
					.getNewHttpClient(httpParameters);

			String postUserDataURL = null;
			// When countMaq reports no stored record, the data goes to create; otherwise it goes
			// to update. This adds one query request before every upload.
			if(countMaq()){
				if(LoginActivity.userId!=null){
					postUserDataURL = CommonUtilities.LOGIN_API_URL+"/api/lanbemex/MAQ/ssd/user/"+LoginActivity.userId+"/subscriber_data/create?host=java";
					Log.d("SSD", "SSD devices create");
					logger.info("SSD MAQ First Create ");
				}else{
					postUserDataURL = CommonUtilities.LOGIN_API_URL+"/api/lanbemex/MAQ/ssd/user/"+settingsUserAndSubsciberID.getString("LoginUserId", "")+"/subscriber_data/create?host=java";
					Log.d("SSD", "SSD devices create");
					logger.info("SSD MAQ First Create ");
				}
			}else{
				if(LoginActivity.userId!=null){
					postUserDataURL =  CommonUtilities.LOGIN_API_URL+"/api/lanbemex/MAQ/ssd/user/"+LoginActivity.userId+"/subscriber_data/update?host=java";
					Log.d("SSD", "SSD devices update");
					logger.info("SSD MAQ update ");
				}else{
					postUserDataURL = CommonUtilities.LOGIN_API_URL+"/api/lanbemex/MAQ/ssd/user/"+settingsUserAndSubsciberID.getString("LoginUserId", "")+"/subscriber_data/update?host=java";
					Log.d("SSD", "SSD devices update");
					logger.info("SSD MAQ update ");
				}
			}
			
			HttpPost postUserData = new HttpPost(postUserDataURL);
			
			((DefaultHttpClient) client).setCookieStore(LoginActivity.mCookie);
			postUserData.addHeader("Content-Type","application/x-www-form-urlencoded");
			postUserData.addHeader("User-Agent", "Android");
			
			//取得個人資料
			String str_usernamefirstname=getIntent().getExtras().getString("usernamefirstname");
			String str_usernamelastname=getIntent().getExtras().getString("usernamelastname");
			String str_useremail=getIntent().getExtras().getString("useremail");
			String str_usernationality=getIntent().getExtras().getString("usernationality");
			String str_useridentifier=getIntent().getExtras().getString("useridentifier");
			String str_userbirth=getIntent().getExtras().getString("userbirth");
			String str_usergender=getIntent().getExtras().getString("usergender");
			String str_userexdate=getIntent().getExtras().getString("userexdate");
			try {
				JSONObject userData = new JSONObject();
				// Same fallback rule as the user id: use the static value if it is set, otherwise
				// the LoginSubscriberId preference.
				if(LoginActivity.subscriberId!=null){
					userData.put("subscriber_id",LoginActivity.subscriberId);
				}else{
					userData.put("subscriber_id", settingsUserAndSubsciberID.getString("LoginSubscriberId", ""));
				}
				userData.put("notification_method", settingsUserAndSubsciberID.getString("LoginChannel", ""));

				// Only the exact string "GCM" selects GCM; null or any other channel uses the
				// JPush id.
				if(LoginActivity.DevicesChannel!=null&&LoginActivity.DevicesChannel.equals("GCM")){
					DevicesID = GCMRegistrar.getRegistrationId(getApplicationContext());
				}else{
					DevicesID = JPushInterface.getRegistrationID(getApplicationContext());
				}
			
				userData.put("mobile_device_id", DevicesID);
				userData.put("first_name", str_usernamefirstname);
				userData.put("last_name", str_usernamelastname);
				userData.put("email", str_useremail);
				userData.put("birthday", str_userbirth);
				userData.put("gender", str_usergender);
				userData.put("nationality", str_usernationality);
				userData.put("primary_id_serial_number", str_useridentifier);
				userData.put("primary_serial_number_eff_date", str_userexdate);

				// The Base64 text is used only for its logged length; the request body sends the
				// plain JSON string. NO_WRAP adds no line breaks, so the length is 4·ceil(n/3),
				// for example 100 bytes giving 136 characters.
				byte[] userDataBytes = userData.toString().getBytes();
				String MAQData =  new String(Base64.encode(userDataBytes, Base64.NO_WRAP));
				// 個人資料不寫入遠端日誌, 只記錄長度
				logger.info("SSD MAQ : " +MAQData.length());
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						1);
				// The whole JSON goes in a single form field, user_data, which the UTF-8 form
				// entity percent-encodes.
				nameValuePairs.add(new BasicNameValuePair("user_data",
						userData.toString()));
				postUserData.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				HttpResponse response = null;
				response = client.execute(postUserData);
				int statusCode = response.getStatusLine().getStatusCode();
				Log.d("SSD", "MAQ StatusCode : " + statusCode);
				logger.info("SSD MAQ UserName : " +str_usernamefirstname);
				logger.info("SSD MAQ StatusCode : " +statusCode);
				
				// Only 200 counts as success. A 401, and any other code below 500 including other
				// 2xx codes, shows the error dialog. Codes of 500 and above show a server-error
				// alert instead, which does not navigate away.
				if (statusCode == 200) {
					Log.d("SSD", "MAQ 上傳成功");
					logger.info("SSD MAQ 上傳成功");
					runOnUiThread(new Runnable() {
						public void run() {
							dialogMsg();	
						}
					});
				} else if ((statusCode == 401)) {
					Log.d("SSD", "MAQ 上傳失敗");
					logger.info("SSD MAQ 上傳失敗");
					runOnUiThread(new Runnable() {
						public void run() {
							dialogMsgError();
						}
					});
				}else if (statusCode >= 500) {
					Log.d("SSD", "MAQ 上傳失敗");
					logger.info("SSD MAQ 上傳失敗");
					runOnUiThread(new Runnable() {
					public void run() {
							alert.showAlertDialog2(getResources().getDrawable(R.drawable.login_error_icon), VerificationCode.this, getString(R.string.server_error), getString(R.string.server_error_please_wait), false);
					}
					});
				}else{
					Log.d("SSD", "MAQ 上傳失敗");
					logger.info("SSD MAQ 上傳失敗");
					runOnUiThread(new Runnable() {
						public void run() {
							dialogMsgError();
						}
					});
				}
			} catch (ConnectTimeoutException e) {
				Log.d("SSD", "MAQ ConnectTimeoutException 上傳失敗");
				logger.info("SSD MAQ ConnectTimeoutException 上傳失敗");
				runOnUiThread(new Runnable() {
					public void run() {
						dialogMsgError();
					}
				});
			} catch (SocketTimeoutException e) {
				Log.d("SSD", "MAQ SocketTimeoutException上傳失敗");
				logger.info("SSD MAQ  SocketTimeoutException上傳失敗");
				runOnUiThread(new Runnable() {
					public void run() {
						dialogMsgError();
					}
				});
			} catch (IOException e) {
				Log.d("SSD", "MAQ  IOException上傳失敗");
				logger.info("SSD MAQ  IOException上傳失敗");
				runOnUiThread(new Runnable() {
					public void run() {
						dialogMsgError();
					}
				});
			} catch (Exception e) {
				Log.d("SSD", "MAQ Exception上傳失敗");
				logger.info("SSD MAQ Exception上傳失敗: "+e);
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					public void run() {
						dialogMsgError();
					}
				});
			} finally {
				// Runs on every path, releasing this client's connections; each task builds a
				// fresh client, so none is reused.
				client.getConnectionManager().shutdown();
			}
		}
	}//end ProgressTask
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}
}
