/*
 * Customer service screen that loads the subscriber's service entries from a web API and lists
 * each entry's name and number. On create, and each time the reload button is pressed, a new
 * ProgressTask shows a modal wait dialog, fetches and parses the JSON in the background, then
 * binds the rows and registers this activity as the item click listener. Tapping a row reads the
 * name and number back out of that row's views and hands them to AlertDialogManager for a dial
 * prompt. Two buttons open the FAQ list or NGRLogo and pass the user status along. Fetch failures
 * are reported through dialogs posted with runOnUiThread, with each error code choosing its own
 * dialog.
 */
package com.lanrovio.slimduet.services;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanrovio.slimduet.ExitApplication;
import com.lanrovio.slimduet.LoginActivity;
import com.lanrovio.slimduet.NGRLogo;
import com.lanrovio.slimduet.R;
import com.lanrovio.slimduet.SelectHistoricalOrNew;
import com.lanrovio.slimduet.helper.AlertDialogManager;
import com.lanrovio.slimduet.helper.CheckBackKey;
import com.lanrovio.slimduet.helper.ConnectionDetector;
import com.lanrovio.slimduet.util.CommonUtilities;
import com.lanrovio.slimduet.util.SelectNewPhoneJSONParser;
import com.logentries.android.AndroidLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyServices extends ListActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	 // Alert Dialog Manager
	 AlertDialogManager alert = new AlertDialogManager();
	 /**
	  * Filled by onItemClick from the tapped row; serviceNumber holds that row's cca_code value
	  * and serviceName its mno_name.
	  */
	 private String serviceNumber;
	 private String serviceName;
	 private ImageButton reload;
	 
	 private Button questions;
	 private Button faqTecher;
	 
	 private AndroidLogger logger;
	 
	 @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.my_services);
			    // Looks up this activity's manifest entry only so its name can be logged; a
			    // NameNotFoundException just prints the trace and startup continues.
			    PackageManager pm = this.getPackageManager();
			    ComponentName componentName = this.getComponentName();
			    try {
			        pm.getActivityInfo(componentName, 0);
			        Log.e("app", "Activity name:" + this);
			    } catch (PackageManager.NameNotFoundException e) {
			        e.printStackTrace();
			    }
		        ExitApplication.addActivity(this);
		 	   	logger = CommonUtilities.logger(getApplicationContext());
		        logger.info("SSD  MyServices onCreate ");
		        Log.d("SSD", "SSD MyServices onCreate ");
		        
		        // Each fetch needs a new task object because an AsyncTask instance can run only
		        // once; the reload button does the same.
		        new ProgressTask(MyServices.this).execute();
		        questions = (Button)findViewById(R.id.faq_questions);
		        questions.setOnClickListener(this);
		        
		        faqTecher = (Button)findViewById(R.id.faq_techer);
		        faqTecher.setOnClickListener(this);
				
				reload = (ImageButton) findViewById(R.id.button_reload);

		        reload.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						new ProgressTask(MyServices.this).execute();
					}
				});
	 }
	 
	 /* 按鍵事件 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Every key event is passed to CheckBackKey, and its boolean result is returned as
			// whether the event was consumed.
			return CheckBackKey.getOnKeyDown(this, keyCode, null);
			
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// TextMemu2 holds the code and TextMemu1 the name, following the TextView02 and
				// TextView01 mapping set up in onPostExecute.
				serviceNumber=((TextView) view.findViewById(R.id.TextMemu2)).getText().toString();
				serviceName=((TextView) view.findViewById(R.id.TextMemu1)).getText().toString();
		        
			    // The prompt text is the call_phone2 string followed directly by the service name;
			    // the number is passed twice to the dialog.
			    String callPhone2 = getString(R.string.call_phone2)+serviceName;
				    
						// Showing Alert Message
			        alert.showAlertDialogToDial(MyServices.this,callPhone2,serviceNumber,serviceNumber,false);
				
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.faq_questions:
				   Intent it = new Intent();
				   it.setClass(MyServices.this, MyServicesFAQoneList.class);
				   Bundle bundleService = new Bundle();
				   // The current SelectHistoricalOrNew.userStatus is forwarded as TAG_USER_STATUS,
				   // the same as for NGRLogo below.
				   bundleService.putString("TAG_USER_STATUS",SelectHistoricalOrNew.userStatus);
				   it.putExtras(bundleService);
				   logger.info("SSD 選擇客戶服務點選常見問題"+ (bundleService));
				   startActivity(it);	
				break;
			// Opens the guide screen with the current user status and a login count of "2", both
			// as strings.
			case R.id.faq_techer:
				Intent guideIntent = new Intent();
				guideIntent.setClass(MyServices.this, NGRLogo.class);
				Bundle bundleGuide = new Bundle();
				bundleGuide.putString("TAG_USER_STATUS",SelectHistoricalOrNew.userStatus);
				bundleGuide.putString("TAG_USER_LOGIN_COUNT","2");
				guideIntent.putExtras(bundleGuide);
				logger.info("SSD 選擇客戶服務點選導覽頁"+ (bundleGuide));
				startActivity(guideIntent);		
				break;
			}
		}

	
	 /**
	  * Runs one load in three phases: onPreExecute shows the dialog, doInBackground fills
	  * contactList, and onPostExecute dismisses the dialog and binds the list. Each task starts
	  * with an empty contactList, so a reload replaces the rows instead of appending to them.
	  */
	 public class ProgressTask extends AsyncTask<String, Void, Boolean> {
		 
		 private Context context;
		 private JSONObject json;
		 JSONArray contacts = null;
		 ListView listView = null;
		 AlertDialogManager alert = new AlertDialogManager();
		 private ListActivity activity;
		 private ProgressDialog dialog;
		 List<Map<String, Object>> contactList =  new ArrayList<Map<String, Object>>();
		 
		 private String errorCode;
		 
		 private AndroidLogger logger;
		 
		 public ProgressTask(ListActivity activity) {
			 this.activity = activity;
			 context = activity;
//			 這是客戶服務的第一次讀取dialog
			 logger = CommonUtilities.logger(getApplicationContext());
			 dialog = new ProgressDialog(context);
			 // A non-cancelable dialog cannot be dismissed with the back key, so the screen stays
			 // blocked until onPostExecute closes it.
			 dialog.setCancelable(false);
		 }
		 
		 protected void onPreExecute(){
			 this.dialog.setMessage(getText(R.string.please_wait));
			 this.dialog.show();

		 }
		 /**
		  * The adapter is bound whatever the outcome and the result argument is not read, so after
		  * any failure the list is simply empty.
		  */
		 protected void onPostExecute(Boolean result){
		 
			    	if(dialog.isShowing()){
			            dialog.dismiss();
			    	}
			    // Keys TextView01 and TextView02 fill TextMemu1 and TextMemu2, which are the views
			    // onItemClick reads back.
			    SimpleAdapter adapter = new SimpleAdapter(
		        		    activity, contactList,
					R.layout.my_local_services_number_list, new String[] {
							"TextView01", "TextView02" }, new int[] {
							R.id.TextMemu1, R.id.TextMemu2 }
					);
			   
				setListAdapter(adapter);
				 // selecting single ListView item
			      listView = getListView();
		       // listening to single listitem click
			      listView.setOnItemClickListener(MyServices.this);
		 }
		 
		protected Boolean doInBackground(final String... args) {
			// create instance of Connection Detector
			 ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
			 SelectNewPhoneJSONParser jParser = new SelectNewPhoneJSONParser(getApplicationContext());   	    
    	
		 	if (android.os.Build.VERSION.SDK_INT > 8) 
	    	{
		 		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
	                .permitAll().build();
		 		StrictMode.setThreadPolicy(policy);
	    	}
			 Log.d("SSD", "SSD 選擇客戶服務時使用者的網路狀態為 :"+cd.isConnectingToInternet());
			 logger.info("SSD 選擇客戶服務時使用者的網路狀態為 :"+cd.isConnectingToInternet());
			 
			 // Without a connection only the alert is shown; no request is made and contactList
			 // stays empty.
			 if (!cd.isConnectingToInternet()) {
				 // Internet Connection is not present
				 runOnUiThread(new Runnable() {
					public void run() {
						alert.showAlertDialog(MyServices.this,getString(R.string.internet_error), getString(R.string.internet_error_msg),false);
					}
				});
				 
			 }else{
				// Uses the static subscriber ID from LoginActivity when it is set; otherwise it
				// reads LoginSubscriberId from the UserAndSubsciberID preferences, defaulting to
				// an empty string.
				if(LoginActivity.subscriberId!=null){
		      	logger.info("SSD 選擇客戶服務URL: "+ CommonUtilities.LOGIN_API_URL+"/api/lanbemex/queryCustomerInfo/ssd/subscriber/" + LoginActivity.subscriberId+"/CCA/?host=java");
				      			json = jParser.getJSONFromUrl(CommonUtilities.LOGIN_API_URL+"/api/lanbemex/queryCustomerInfo/ssd/subscriber/" + LoginActivity.subscriberId+"/CCA/?host=java", MyServices.this);
		      			
		      	 }else{
		      		SharedPreferences settingsUserAndSubsciberID = getSharedPreferences("UserAndSubsciberID", 0);
		  			logger.info("SSD 選擇客戶服務URL: "+ CommonUtilities.LOGIN_API_URL+"/api/lanbemex/queryCustomerInfo/ssd/subscriber/" + settingsUserAndSubsciberID.getString("LoginSubscriberId", "")+"/CCA/?host=java");
		      		json = jParser.getJSONFromUrl(CommonUtilities.LOGIN_API_URL+"/api/lanbemex/queryCustomerInfo/ssd/subscriber/" +settingsUserAndSubsciberID.getString("LoginSubscriberId", "")+"/CCA/?host=java",MyServices.this);
		      		
				 }
				 
		   		Log.d("SSD", "SSD 選擇客戶服務 json :" + json);
		   		logger.info("SSD 選擇客戶服務 json :" + json);

		   		// A null result from the parser is reported as missing data, and no rows are
		   		// added.
		   		if(json == null){
		   			Log.i("SSD", "選擇客戶服務 cca code is null");
		   			logger.info("SSD 選擇客戶服務 cca code is null");
		   			runOnUiThread(new Runnable() {
						public void run() {
							//這邊是客戶服務的第一頁時如果資料是null提醒
							alert.showAlertDialog(MyServices.this, getString(R.string.error_item), getString(R.string.json_data_isnull), false);
						}
					});
					
			    }else{
								try {
									// A successful response carries cca_codes, an array of objects
									// with cca_code and mno_name. When the key is absent,
									// getJSONArray throws and control goes to the error branch
									// below.
									contacts = json.getJSONArray("cca_codes");
								
									if(contacts!= null){
									// looping through All Contacts
									for(int i = 0; i < contacts .length(); i++){
									JSONObject c = contacts.getJSONObject(i);
									
									// Storing each json item in variable
									
									String JCcaCode = c.getString("cca_code");
									// If either field is missing here, the exception skips the
									// rest of the array; rows added earlier stay and the error
									// branch still runs.
									String JMnoName = c.getString("mno_name");
									
									// creating new HashMap
									HashMap<String, Object> map = new HashMap<String, Object>();
		        
										// adding each child node to HashMap key => value
										map.put("TextView01", JMnoName);
										map.put("TextView02", JCcaCode);
		
										// adding HashList to ArrayList
										contactList.add(map);
									}
								  }
								} catch (JSONException e) {
									try {
										// Error responses carry objects, an array whose elements
										// each have an error string. Each element with a known
										// code posts its own dialog, so two error elements give
										// two dialogs, and any other code is ignored.
										contacts = json.getJSONArray("objects");
										for(int i = 0; i < contacts.length(); i++){
											JSONObject c = contacts.getJSONObject(i);
											errorCode = c.getString("error");
										
											// The four known codes each go to a different
											// AlertDialogManager method: timeout, 401403,
											// dataiserror and serverErroring.
											if ("timeout".equals(errorCode)) {
										  		Log.d("SSD", "SSD 客戶服務第一頁get timeout");
										  		logger.warn("SSD 選擇客戶服務 timeout");
												runOnUiThread(new Runnable() {
														public void run() {
												   			//這邊是客戶服務的第一次讀取dialog
															alert.showAlertDialogTimeout(context,context.getString(R.string.remind), context.getString(R.string.request_timeout),false);
														}
												   });
											}else if ("401403".equals(errorCode)) {
													Log.d("SSD", "SSD  客戶服務第一頁 401");
													logger.warn("SSD 選擇客戶服務 401");
													runOnUiThread(new Runnable() {
														public void run() {
											   			//這邊是客戶服務的第一次讀取dialog
														alert.showAlertDialog3(context,context.getString(R.string.internet_error), context.getString(R.string.connection_is_expired),false);
													}
													});
														
											 }else if ("dataiserror".equals(errorCode)) {
										 				Log.d("SSD", "SSD  客戶服務第一頁 資料錯誤");
										 				logger.warn("SSD 選擇客戶服務 dataError");
										 				runOnUiThread(new Runnable() {
															public void run() {
													   			//這邊是客戶服務的第一次讀取dialog
																alert.showAlertDialog4(context,context.getString(R.string.internet_error), context.getString(R.string.json_data_iserror),false);
															}
											 			});
												
										 	 } else if ("serverErroring".equals(errorCode)) {
									 				Log.d("SSD", "SSD  客戶服務第一頁伺服器維護中");
									 				logger.warn("SSD 選擇客戶服務 serverError");
									 				runOnUiThread(new Runnable() {
														public void run() {
												   			//這邊是客戶服務的第一次讀取dialog
															alert.showAlertDialog2(getResources().getDrawable(R.drawable.login_error_icon), MyServices.this,getString(R.string.server_error), getString(R.string.server_error_please_wait), false);

														}
										 			});
									 				
										 		}
											}
										} catch (JSONException f) {
											// Reached when the response has neither a usable
											// cca_codes nor an objects array; the problem is only
											// logged and no dialog appears.
											Log.d("SSD", "SSD  客戶服務例外錯誤");
											logger.warn("SSD 選擇客戶服務例外錯誤"+f);
										}
									}
		   		  }
			 }
				return null;
		 	}
		  }
}
