/*
 * Lists the APN entries for the carrier whose id arrives in the TAG_MNO_ID extra and opens
 * SelectExistingApn for a tapped entry. onCreate starts ProgressTask. Its onPreExecute finds the
 * list view and shows a non-cancelable dialog. doInBackground checks connectivity, fetches the
 * JSON, and either fills mylist with one title row per apn entry or posts an alert through
 * runOnUiThread. onPostExecute dismisses the dialog, binds mylist, and installs a click listener.
 * The listener copies seven fields of the matching apnEntries element into a string list extra.
 */
package com.lanrovio.slimduet.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanrovio.slimduet.ExitApplication;
import com.lanrovio.slimduet.R;
import com.lanrovio.slimduet.SelectExistingApn;
import com.lanrovio.slimduet.helper.AlertDialogManager;
import com.lanrovio.slimduet.helper.ConnectionDetector;
import com.lanrovio.slimduet.util.CommonUtilities;
import com.lanrovio.slimduet.util.SelectOldPhoneJSONParser;
import com.logentries.android.AndroidLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApnContext extends Activity {

	private ImageButton backMainButton;
	private AndroidLogger logger;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_apn_view);
		ExitApplication.addActivity(this);

	    // The activity and the task each get their own logger from CommonUtilities.
	    logger = CommonUtilities.logger(getApplicationContext());
	    logger.info("SSD MyApnContext onCreate ");

		backMainButton = (ImageButton) findViewById(R.id.backMain);
		backMainButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		
	
        // Executed with no arguments. doInBackground never reads args.
        new ProgressTask(MyApnContext.this).execute();

	}

	
	   /**
	    * doInBackground fills mylist and apnEntries, and onPostExecute binds them on the UI thread.
	    * The result is always null, and onPostExecute does not read it.
	    */
	   public class ProgressTask extends AsyncTask<String, Void, Boolean> {

	        private Activity activity;
	        private ProgressDialog dialog;
	        private SharedPreferences myApnContext;
	    	private JSONObject object;
	    	
	    	/**
	    	 * Filled in doInBackground and read in onPostExecute. AsyncTask makes background
	    	 * writes visible to onPostExecute, so no extra locking is used.
	    	 */
	    	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

	    	AlertDialogManager alert = new AlertDialogManager();
	    	private String errorCode; // 錯誤訊息判斷
	        private Context context;
	        JSONArray contacts;
	        
	        ArrayList<String> contactList = new ArrayList<String>();
	        String strParsedValue = null;
	        /**
	         * Remains null when the fetch fails or the device is offline. In that case mylist is
	         * also empty, so no row exists to click.
	         */
	        private JSONArray apnEntries = null;
	        TextView interErrorwindow;
	        ListView list;
		    private AndroidLogger logger;

	        public ProgressTask(Activity activity) {
	            this.activity = activity;
	            context = activity;
	            // getApplicationContext here is the enclosing activity's, which is why the task
	            // must be an inner class.
	            logger = CommonUtilities.logger(getApplicationContext());

	            dialog = new ProgressDialog(context);
	            // Not cancelable, so the dialog stays up until onPostExecute dismisses it,
	            // whichever path doInBackground took.
	            dialog.setCancelable(false);
	        }

	        @Override
	        protected void onPreExecute() {

	        	// 找到對應的元件
	    		list = (ListView) findViewById(R.id.my_apn_listview);
	    		interErrorwindow = (TextView) findViewById(R.id.internetError);
	    		
	            // Runs on the UI thread before doInBackground, so the dialog appears before any
	            // network work begins.
	            dialog.setMessage(getText(R.string.please_wait));
	            dialog.show();
	        	  
	        }

	        @Override
	        protected void onPostExecute(final Boolean success) {

	            if (dialog.isShowing()) {
	                dialog.dismiss();
	            }

	    		
	    		
	    	    // Built on every outcome. After a failure mylist is empty and the list shows no
	    	    // rows, so no click can reach apnEntries.
	    	    SimpleAdapter mSchedule = new SimpleAdapter(activity, mylist, R.layout.my_apn_view_listitem, 
	    	    		new String[] {"ItemTitle"},new int[] {R.id.ItemTitle});
	    		
	    	    // Replaces any previous adapter on each run with the rows gathered this time.
	    	    list.setAdapter(mSchedule);


				//add OnItemClickListener
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int
						position, long id) {
					 try {
							// The row position indexes apnEntries directly. This holds because the
							// fetch loop adds one row per apn entry in order, including entries
							// with an empty apn.
							JSONObject apnEntry = apnEntries.getJSONObject(position);
						    logger.info("SSD MyApnContext  apnEntry " + apnEntry);
						
						   String subPort, subWap, subApn, subMmsc, subHomePage, subProfile, subProxy;

							ArrayList<String> mStringList = new ArrayList<String>();
							
							// getString throws if any of the seven keys is missing. The catch
							// below then only logs, and no screen opens.
							subPort = apnEntry.getString("port");
							subWap = apnEntry.getString("wap");
							subApn = apnEntry.getString("apn");
							subMmsc = apnEntry.getString("mmsc");
							subHomePage = apnEntry.getString("home_page");
							subProfile = apnEntry.getString("profile_name");
							subProxy = apnEntry.getString("proxy_gateway_ip");
							
							// The values are added by position only: port first, then wap, apn,
							// mmsc, home_page, profile_name, and proxy_gateway_ip last. This order
							// is all that identifies each value in the extra.
							mStringList.add(subPort);
							mStringList.add(subWap);
							mStringList.add(subApn);
							mStringList.add(subMmsc);
							mStringList.add(subHomePage);
							mStringList.add(subProfile);
							mStringList.add(subProxy);
							
								// Built with the application context, but started through the
								// activity's startActivity, so no new-task flag is needed.
								Intent My_APN_viw_intent = new Intent(getApplicationContext(), SelectExistingApn.class);
								
							    Bundle bundle2  = new Bundle();
								
							    bundle2.putStringArrayList("TAG_mStringList", mStringList);

							    Log.d("SSD", "SSD 前往SelectExistAPn bundle2." + mStringList );
							    logger.info("SSD MyApnContext 前往SelectExistAPn bundle2: " + mStringList);

									My_APN_viw_intent.putExtras(bundle2);
								startActivity(My_APN_viw_intent);
									
							} catch (JSONException e) {
							    logger.warn("SSD MyApnContext  apnEntry parseError ");

							        e.printStackTrace();

							}
						}
							});
	        }

	        @Override
	        protected Boolean doInBackground(final String... args) {

	        	//  Android 網路不可存取在主程式，2.2以後要改寫執行緒policy
	    		if (android.os.Build.VERSION.SDK_INT > 8) {
	    			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
	    					.permitAll().build();
	    			StrictMode.setThreadPolicy(policy);
	    		} 
	    		
	    		// The StrictMode change above applies to this worker thread. ConnectionDetector
	    		// decides whether any request is made.
	    		ConnectionDetector cd = new ConnectionDetector(
	        	        getApplicationContext());
	        	Log.i("SSD", "SSD MyApnContext使用者的網路狀態為 :" + cd.isConnectingToInternet());
	        	Log.i("SSD", "SSD MyApnContext使用者的userInternetStatus狀態為 : " + cd.userInternetStatus);
	        	logger.info("SSD MyApnContext 網路狀態 :" + cd.isConnectingToInternet());
	        	logger.info("SSD MyApnContext userInternetStatus : " + cd.userInternetStatus);
	    		
	        	// When offline this only shows the alert; no request is sent.
	        	if(!cd.isConnectingToInternet()) {
	        	// Alerts touch views, so every one from this background method is posted to the UI
	        	// thread. onPostExecute still runs afterwards and binds an empty list.
	        	MyApnContext.this.runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				alert.showAlertDialog(MyApnContext.this, getString(R.string.remind), getString(R.string.internet_error_msg), false);
	    			}
	    			});
	        	return null;
	        	}
	    		
	    	    SelectOldPhoneJSONParser jParser = new SelectOldPhoneJSONParser(getApplicationContext());
	    		
	    		// The MNO id is read from the launching intent's extras for both the log and the
	    		// request, so that extra must be present.
	    		logger.info("SSD MyApnContext URL: "+ CommonUtilities.LOGIN_API_URL+"/api/lanbemex/queryCustomerInfo/ssd/MNO/"+getIntent().getExtras().getString("TAG_MNO_ID")+"?host=java");

				object = jParser.getJSONFromUrl( CommonUtilities.LOGIN_API_URL +"/api/lanbemex/queryCustomerInfo/ssd/MNO/"+getIntent().getExtras().getString("TAG_MNO_ID")+"?host=java", MyApnContext.this);
	    		
	    		// The two tries separate response shapes. Success looks like objects holding an
	    		// object with an apn array. Errors look like objects holding an array of elements
	    		// each with an error string. The inner catch reads that array, and the outer catch
	    		// covers failures while reading it.
	    		try{
	    		try{
	    			
	    			// If this throws, object is not reassigned, so the inner catch still sees the
	    			// full response. If the throw comes from the apn lookup, object is already the
	    			// inner object and the outer catch handles it.
	    			object = object.getJSONObject("objects");
	    			Log.d("SSD", "SSD MyApnContext的json length() :" + object.length() );
	    			logger.info("SSD MyApnContext json: " + object);
	    			
	    			apnEntries = object.getJSONArray("apn");
	    			
	    			for(int i=0;i<apnEntries.length();i++){

			    		HashMap<String, String> map = new HashMap<String, String>();
			    		// Each entry must have an apn key, or the inner catch runs with rows
			    		// already added.
			    		String subApn = apnEntries.getJSONObject(i).getString("apn");
			    		// The alert does not skip the entry. It is still added below so that row
			    		// positions keep matching apnEntries.
			    		if (subApn.equals(""))
			    		{
								Log.d("SSD", "SSD MyApnContext object=null ");
								logger.info("SSD MyApnContext json is null");
				    			
								MyApnContext. this.runOnUiThread(new Runnable() {
				    			@Override
				    			public void run()  {
				    				alert. showAlertDialogAPN (context , 
				    						context. getString(R.string.internet_error) , 
				    						context. getString(R.string.apn_code_isnull) , false);
				    		}
				    	});
			    		}
			    		
			    		map.put("ItemTitle", subApn);
			    		mylist.add(map);
	    			}
	    			// The result is unused. Success is signalled only by mylist being non-empty.
	    			return null;
	    		}	catch (JSONException e) {
	    			contacts = object.getJSONArray("objects");
	    			// looping through All Contacts
		            for(int i = 0 ; i < contacts.length() ; i ++){
		            	
		            	// One alert is posted per error element. A code outside the four handled
		            	// values shows nothing and leaves the list empty.
		            	errorCode = contacts.getJSONObject(i).getString("error");
		            	if ("timeout".equals(errorCode))
		            		{
		            			Log.d("SSD", "SSD MyApnContext 取得Timeout");
		            			logger.warn("SSD MyApnContext timeout");
			    			MyApnContext. this.runOnUiThread(new Runnable() {
			    			@Override
			    			public void run()  {
			    				alert.showAlertDialogTimeout (context , 
			    						context. getString(R.string.remind) , 
			    						context. getString(R.string.request_timeout) , false);
			    			}
			    		});
		            	}else if("401403".equals(errorCode)){
		            		Log.d("SSD", "SSD  MyApnContext 401");
		            		logger.warn("SSD MyApnContext 401");
		            		 
		            		MyApnContext. this.runOnUiThread(new Runnable() {
		            			@Override
		            			public void run()  {
		            				alert.showAlertDialog3 (context , 
		            						context. getString(R.string.internet_error) , 
		            						context. getString(R.string.connection_is_expired) , false);
		            			}
		            		});

		            	}else if("dataiserror".equals(errorCode)){
		            		Log.d("SSD", "SSD MyApnContext 取得資料錯誤");
		            		logger.warn("SSD MyApnContext dataError");
		            	
		            		MyApnContext. this.runOnUiThread(new Runnable() {
		            			@Override
		            			public void run()  {
		            				alert.showAlertDialog4 (context , 
		            						context. getString(R.string.internet_error) , 
		            						context. getString(R.string.json_data_iserror) , false);
		            			}
		            		});

		            	}else if("serverErroring".equals(errorCode)){
		            		Log.d("SSD", "SSD MyApnContext 取得系統維護中");
		            		logger.warn("SSD MyApnContext serverError");
		            	
		            		MyApnContext. this.runOnUiThread(new Runnable() {
		            			@Override
		            			public void run()  {
		            				alert.showAlertDialog2 (getResources().getDrawable(R.drawable.login_error_icon),
		            						MyApnContext. this , 
		            						getString(R.string.server_error) , 
		                                    getString(R.string.server_error_please_wait), false);
		            			}
		            		});

		            	}
		            }

	    		}
	    		}catch ( JSONException e) {
	    			// Any JSON failure while reading the error array shows the reminder title with
	    			// the timeout text through showAlertDialog3.
	    			Log.i("SSD", "SSD MyApnContext 取得預設 錯誤");
	    			logger.warn("SSD MyApnContext 例外錯誤: " + e);
	    			MyApnContext.this.runOnUiThread(new Runnable() {
	        			@Override
	        			public void run()  {
	        				alert.showAlertDialog3 (context , 
	        						context. getString(R.string.remind) , 
	        						context. getString(R.string.request_timeout) , false);
	        			}
	        		});
					e.printStackTrace();
	    		}
				// Reached after the error paths. onPostExecute then binds whatever mylist holds,
				// which is empty unless some apn entries parsed before the failure.
				return null;
	     
			} 
	    }   

}
