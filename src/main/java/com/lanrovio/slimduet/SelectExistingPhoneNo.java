/*
 * Fetches the phone numbers already held by the logged-in subscriber from the customer-info API,
 * lists them, and opens SelectExistingPhoneMemu for the number the user taps. onCreate builds the
 * screen and starts a ProgressTask, and the reload button starts another one. Each task shows a
 * blocking progress dialog, requests the JSON off the UI thread, and turns each entry of its
 * "objects" array into one row map. onPostExecute then chooses the header message, binds the rows
 * through a SimpleAdapter and installs the click handler that forwards the tapped row's values.
 */
package com.lanrovio.slimduet;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanrovio.slimduet.helper.AlertDialogManager;
import com.lanrovio.slimduet.helper.CheckBackKey;
import com.lanrovio.slimduet.helper.CheckLang;
import com.lanrovio.slimduet.helper.ConnectionDetector;
import com.lanrovio.slimduet.util.CommonUtilities;
import com.lanrovio.slimduet.util.SelectOldPhoneJSONParser;
import com.logentries.android.AndroidLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectExistingPhoneNo extends ListActivity {
	ArrayList<HashMap<String, String>> jsonlist = new ArrayList<HashMap<String, String>>();
	private ImageButton reloadButton;
	private TextView oldMessage;
	/**
	 * Assigned only in the background branch taken when LoginActivity.subscriberId is null, where
	 * it supplies the stored "LoginSubscriberId".
	 */
	private SharedPreferences settingsUserAndSubsciberID;
	private AndroidLogger logger;
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_old_phone_no);
        ExitApplication.addActivity(this);
        
		reloadButton = (ImageButton) findViewById(R.id.button_reload);
		
		oldMessage = (TextView) findViewById(R.id.textView2);
		
		logger = CommonUtilities.logger(getApplicationContext());
		logger.info("SSD SelectExistingPhoneNo onCreate ");
		
		// Every click runs a new ProgressTask, and each task has its own empty contactList, so a
		// reload replaces the list rather than appending to it.
		reloadButton.setOnClickListener(new View.OnClickListener() {
					   public void onClick(View v) {
				            new ProgressTask(SelectExistingPhoneNo.this).execute();
				        }
				});

		new ProgressTask(SelectExistingPhoneNo.this).execute();
	}
	/**
	 * Key handling is handed entirely to CheckBackKey, and its result decides whether the event
	 * counts as consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return CheckBackKey.getOnKeyDown(this, keyCode, null);
	}

	/**
	 * Holds the state of one load: the rows collected in the background are read by onPostExecute
	 * after the request finishes, so a task object serves exactly one execute().
	 */
	public class ProgressTask extends AsyncTask<String, Void, Boolean> {

		private ListActivity activity;
		private ProgressDialog dialog;
		private Context context;
		AlertDialogManager alert = new AlertDialogManager();
		HashSet<String> msisdnSet = new HashSet<String>();
		private JSONObject json;
		/**
		 * Resource id of the "flag_new" drawable; the same value is written into every row under
		 * "ImageView02".
		 */
		private int newId;
		JSONArray contacts = null;
		/**
		 * One map per number; its keys must match the adapter's from-array, and values are Strings
		 * except the two image entries, which are drawable resource ids.
		 */
		List<Map<String, Object>> contactList = new ArrayList<Map<String, Object>>();
		AndroidLogger logger ;

		/** 要接住Java的timeout要String才能equals **/
		private String errorCode;
		/**
		 * Overwritten for each entry, so after the loop it holds the last entry's product id.
		 */
		private String JProductId;

		// JSON Node names
		private static final String TAG_OBJECTS = "objects";
		private static final String TAG_PRODUCT_ID = "product_id";
		private static final String TAG_MSISDN = "msisdn";
		private static final String TAG_MSISDN_EXPIRE_DATE = "msisdn_expire_date";
		private static final String TAG_MNO_NAME = "mno_name";
		private static final String TAG_MNO_ID = "mno_id";

		/**
		 * The dialog is made non-cancelable so the user cannot get back to the list while the
		 * request is still running.
		 */
		public ProgressTask(ListActivity activity) {
			this.logger = CommonUtilities.logger(getApplicationContext());
			this.activity = activity;
			context = activity;
			dialog = new ProgressDialog(context);
			dialog.setCancelable(false);
		}

		protected void onPreExecute() {
			dialog.setMessage(getText(R.string.please_wait));
			dialog.show();
			
		}

		protected void onPostExecute(final Boolean success) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			logger.info("SSD SelectExistingPhoneNo 門號數量 contacts:  " +contacts);
			Log.d("SSD", "SSD SelectExistingPhoneNo 門號數量 contacts:  " +contacts);
			// contacts stays null when there was no connection, the response was null, or
			// "objects" could not be read; an empty array, or one whose entries gave no rows (error
			// entries), gets the same message.
			if(contacts == null){
				oldMessage.setText(getString(R.string.old_phone_message2));
			}else if(contactList.isEmpty()){
				oldMessage.setText(getString(R.string.old_phone_message2));
			}else{
				oldMessage.setText(getString(R.string.old_phone_message1));
			}
			
			
			// Keys map to views by position, e.g. "msisdn" fills Text_number and "ImageView01"
			// sets the flag image from the stored drawable id; the row keys written in
			// doInBackground use the same strings.
			ListAdapter adapter = new SimpleAdapter(activity, contactList,
					R.layout.select_old_phone_no_list, new String[] { "ImageView01",
							"ImageView02", "msisdn", "msisdn_expire_date","mno_name","mno_id" , "product_id" ,"TAG_COUNTRY_NAME","TAG_PRODUCT_NAME"}, new int[] {
							R.id.ImageView01, R.id.ImageNew, R.id.Text_number,
							R.id.Text_expire_date,R.id.Text_mno_name,R.id.Text_mnoId ,R.id.Text_productId,R.id.Text_country,R.id.Text_product_name});

			setListAdapter(adapter);
			ListView lv = getListView();
			// The handler reads the values back from the tapped row's TextViews, not from
			// contactList, so Text_mnoId and Text_productId must stay in the row layout and in the
			// adapter mapping.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent in = new Intent(getApplicationContext(),
							SelectExistingPhoneMemu.class);
					Bundle bundle = new Bundle();
					String iMsisdn = ((TextView) view
							.findViewById(R.id.Text_number)).getText()
							.toString();
					String iMnoId = ((TextView) view
							.findViewById(R.id.Text_mnoId)).getText()
							.toString();
					String iProductId = ((TextView) view
							.findViewById(R.id.Text_productId)).getText()
							.toString();

					bundle.putString("TAG_MSISDN", iMsisdn);
					bundle.putString("TAG_MNO_ID", iMnoId);
					// Read from the static field at click time, so it reflects whatever
					// SelectHistoricalOrNew last stored.
					bundle.putString("User_Status", SelectHistoricalOrNew.userStatus);
					bundle.putString("TAG_PRODUCT_ID", iProductId);
					

					
					in.putExtras(bundle);
					logger.info("SSD SelectExistingPhoneNo bundle"+bundle);
					Log.d("SSD", "SSD SelectExistingPhoneNo bundle"+bundle);
					startActivity(in);
				}
			});

		}

		protected Boolean doInBackground(final String... args) {
			ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
			logger.info("SSD SelectExistingPhoneNo doInBackground ");
			Log.d("SSD", "SSD SelectExistingPhoneNo doInBackground ");
			// StrictMode exists from API level 9 onward; permitting everything on this thread lets
			// the parser do network and disk work here.
			if (android.os.Build.VERSION.SDK_INT > 8) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

			// Dialogs must be shown on the UI thread, hence runOnUiThread; contacts stays null, so
			// onPostExecute also shows the empty-list message.
			if (cd.isConnectingToInternet() == false) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						alert.showAlertDialog(SelectExistingPhoneNo.this,
								getString(R.string.internet_error),
								getString(R.string.internet_error_msg), false);

					}
				});
			}else{

			// 建立JSON解析器
			SelectOldPhoneJSONParser jParser = new SelectOldPhoneJSONParser(getApplicationContext());
			logger.info("SSD SelectExistingPhoneNo userInternetStatus:"+ConnectionDetector.userInternetStatus);
			logger.info("SSD SelectExistingPhoneNo subscriberId:"+LoginActivity.subscriberId);
			// The URL is built identically for logging and for the request; with id 123 it ends
			// ".../subscriber/123/IMSI/?host=java&lang=" plus CheckLang.lang(). In the fallback
			// branch a missing preference yields an empty id segment.
			if (LoginActivity.subscriberId != null) {

				logger.info("SSD SelectExistingPhoneNo URL: "+CommonUtilities.LOGIN_API_URL
						+ "/api/lanbemex/queryCustomerInfo/ssd/subscriber/"
						+ LoginActivity.subscriberId
						+ "/IMSI" + "/?host=java" + "&lang=" + CheckLang.lang());
				Log.d("SSD", "SSD SelectExistingPhoneNo doInBackground ");
				json = jParser.getJSONFromUrl(CommonUtilities.LOGIN_API_URL
						+ "/api/lanbemex/queryCustomerInfo/ssd/subscriber/"
						+ LoginActivity.subscriberId
						+ "/IMSI" + "/?host=java" + "&lang=" + CheckLang.lang(),SelectExistingPhoneNo.this);

			}else{
				settingsUserAndSubsciberID = getSharedPreferences("UserAndSubsciberID", 0);
				logger.info("SSD SelectExistingPhoneNo ststic URL: "+CommonUtilities.LOGIN_API_URL
						+ "/api/lanbemex/queryCustomerInfo/ssd/subscriber/"
						+ settingsUserAndSubsciberID.getString("LoginSubscriberId", "")
						+ "/IMSI" + "/?host=java" + "&lang=" + CheckLang.lang());
				Log.d("SSD", "SSD SelectExistingPhoneNo doInBackground ");
				json = jParser.getJSONFromUrl(CommonUtilities.LOGIN_API_URL
						+ "/api/lanbemex/queryCustomerInfo/ssd/subscriber/"
						+ settingsUserAndSubsciberID.getString("LoginSubscriberId", "")
						+ "/IMSI" + "/?host=java" + "&lang=" + CheckLang.lang(),SelectExistingPhoneNo.this);

			}

			// contacts is left null here, so the list ends up empty after the error dialog.
			if (json == null) {
				Log.d("SSD", "SSD SelectExistingPhoneNo doInBackground Json is null");
				logger.info("SSD SelectExistingPhoneNo doInBackground Json is null");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alert.showAlertDialog(SelectExistingPhoneNo.this,
								getString(R.string.error_item),
								getString(R.string.json_data_isnull), false);
					}
				});
			} else {

				// Any missing key in any entry throws and ends the loop, but rows already added
				// stay in contactList; e.g. with a valid entry 0 and an entry 1 holding only
				// "error", one row is shown and the error pass below still runs.
				try {
					// 利用JSONObject json, getString[TAG_OBJECTS]取得他json array
					contacts = json.getJSONArray(TAG_OBJECTS);
					Log.d("SSD", "SSD SelectExistingPhoneNo Json : "+contacts);
					logger.info("SSD SelectExistingPhoneNo  Json: "+contacts);
					// 迴圈足夠將它的顯示全部 List內容
					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);

						// 拿到資料
						String JMsisdn = c.getString(TAG_MSISDN);
						String JmnoId = c.getString(TAG_MNO_ID);
						String JMcc = c.getString("mcc");
						String JCountryName = c.getString("country_name");
						String JProductName = c.getString("product_name");
						String JMsisdnExpireDate = c
								.getString(TAG_MSISDN_EXPIRE_DATE);
						String JMnoName = c.getString(TAG_MNO_NAME);
						JProductId = c.getString(TAG_PRODUCT_ID);
						
						// With mcc "466" this looks up the drawable "png466"; getIdentifier
						// returns 0 when no such drawable exists.
						String flagName = "png" + JMcc;

						HashMap<String, Object> map = new HashMap<String, Object>();

						int countryid = getResources().getIdentifier(flagName,
								"drawable", getPackageName());

						map.put(TAG_MSISDN, JMsisdn);

						newId = getResources().getIdentifier("flag_new",
								"drawable", getPackageName());

						map.put(TAG_MNO_ID, JmnoId);

						map.put(TAG_MNO_NAME, JMnoName);
						map.put("TAG_COUNTRY_NAME", JCountryName);
						map.put("TAG_PRODUCT_NAME",JProductName);
						map.put(TAG_MSISDN_EXPIRE_DATE, JMsisdnExpireDate);
						map.put("ImageView01", countryid);
						map.put("ImageView02", newId);
						map.put(TAG_PRODUCT_ID, JProductId);
						contactList.add(map);

					}
				} catch (JSONException e) {
				// Second pass over the same array reads each entry's "error" code; only the four
				// codes below raise a dialog and any other value is ignored. If "objects" is
				// missing or an entry has no "error" key, this throws too and the outer catch
				// shows the timeout dialog.
				try {
					contacts = json.getJSONArray(TAG_OBJECTS);
					for (int i = 0; i < contacts.length(); i++) {

						JSONObject c = contacts.getJSONObject(i);
						errorCode = c.getString("error");
						
						if("timeout".equals(errorCode)){
							Log.d("SSD", "SSD SelectExistingPhoneNo timeout ");
							logger.warn("SSD SelectExistingPhoneNo timeout");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {

									// context is the activity passed to the constructor, so these
									// dialogs attach to this screen just as those using
									// SelectExistingPhoneNo.this do.
									alert.showAlertDialogTimeout(
											context,
											context.getString(R.string.remind),
											context.getString(R.string.request_timeout),
											false);
								}
							});
							
							
						}else if("401403".equals(errorCode)){
							Log.d("SSD", "SSD SelectExistingPhoneNo 401403");
							logger.warn("SSD SelectExistingPhoneNo 401403");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {

									alert.showAlertDialog3(
											context,
											context.getString(R.string.internet_error),
											context.getString(R.string.connection_is_expired),
											false);
								}
							});
							
						}else if("dataiserror".equals(errorCode)){
							Log.d("SSD", "SSD SelectExistingPhoneNo dataiserror");
							logger.warn("SSD SelectExistingPhoneNo dataiserror");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {

									alert.showAlertDialog4(
											context,
											context.getString(R.string.internet_error),
											context.getString(R.string.json_data_iserror),
											false);
								}
							});
							
						}else if("serverErroring".equals(errorCode)){
							Log.d("SSD", "SSD SelectExistingPhoneNo serverErroring");
							logger.warn("SSD SelectExistingPhoneNo serverErroring");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {

									// This branch alone passes an icon drawable along with the
									// dialog text.
									alert.showAlertDialog2(
											getResources().getDrawable(R.drawable.login_error_icon),
											SelectExistingPhoneNo.this,
											getString(R.string.server_error),
											getString(R.string.server_error_please_wait), false);
								}
							});
							
						}
					}
				} catch (JSONException e1) {
					// Reached when the response fits neither the row format nor the error format,
					// such as a response without an "objects" array; it is reported to the user as
					// a timeout.
					logger.info("SSD SelectExistingPhoneNo JSONException e1: "+e1);
					SelectExistingPhoneNo.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							alert.showAlertDialogTimeout(context,context.getString(R.string.remind),context.getString(R.string.request_timeout),false);
						}
					});
					e1.printStackTrace();
				}
				}
			}
		  }
			// The result is always null, so the success argument of onPostExecute carries nothing;
			// the outcome is judged from contacts and contactList instead.
			return null;

		}
	}

}
