/*
 * Shows a four-row service menu for the phone number passed in the launching intent and routes
 * each tap by row position. Row 0 opens the SIM toolkit app. Rows 1 and 3 open the top-up list and
 * APN settings screens after a connectivity check, and row 2 runs a balance inquiry. The inquiry
 * fetches short codes for the MNO id on a worker thread, stores the result in fields, and posts a
 * Message carrying one boolean flag to checkShortCodeHandler, which turns that flag into an alert
 * on the main thread. The intent must carry extras, since every branch reads them through
 * getIntent().getExtras().
 */
package com.lanrovio.slimduet;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanrovio.slimduet.helper.AlertDialogManager;
import com.lanrovio.slimduet.helper.ConnectionDetector;
import com.lanrovio.slimduet.settings.MyApnContext;
import com.lanrovio.slimduet.util.CommonUtilities;
import com.lanrovio.slimduet.util.SelectOldPhoneJSONParser;
import com.logentries.android.AndroidLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectExistingPhoneMemu extends ListActivity implements AdapterView.OnItemClickListener {
	private ImageButton backMainButton;
	ListView listView=null;
	ArrayList<String> mStringList = new ArrayList<String>();
	AlertDialogManager alert = new AlertDialogManager();
	JSONObject parseApnList=null;
	public boolean ccatrue=false;
	private ProgressDialog getMaqDialog;
	/**
	 * Response body from the worker thread, kept in a field so the catch block can read it again
	 * as an error payload.
	 */
	private JSONObject strJSONValue;
	ConnectionDetector cd;
	private JSONObject objectshortCode;
	/**
	 * Written by the worker thread and read by the handler on the main thread; the handler reads
	 * it only after the success message, which is sent once the loop has finished writing it.
	 */
	private String JShowCode;
	private AndroidLogger logger;
	
	/**
	 * Overwritten from every incoming message in handleMessage, so these hold only the latest
	 * result.
	 */
	private Boolean exShortCodeSuccess = false;
	private Boolean ex404Error = false;
	private Boolean exTimeoutError = false;
	private Boolean ex401Error = false;
	private Boolean exServerError = false;
	private Boolean exDataError = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Must run before setContentView, or Android throws AndroidRuntimeException.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.select_old_memu);
	cd = new ConnectionDetector(getApplicationContext());
	ExitApplication.addActivity(this);
	logger = CommonUtilities.logger(getApplicationContext());
	logger.info("SSD SelectExistingPhoneMemu onCreate ");
	Log.d("SSD", "SSDSelectExistingPhoneMemu onCreate ");
	
	TextView msisdnTitle = (TextView)findViewById(R.id.titleView);
	// Requires the launching intent to carry extras; a missing TAG_MSISDN shows as "+null".
	msisdnTitle.setText("+"+getIntent().getExtras().getString("TAG_MSISDN"));
	// Label order is the position switched on in onItemClick, so reordering labels changes which
	// action a row triggers, and resId must be reordered to match.
	final String [] get_selfphoneno=new String []
			{
			getResources().getString(R.string.loading_numbers_menu),
			getResources().getString(R.string.topup_services_menu),
			getResources().getString(R.string.balance_inquiry_menu),
			getResources().getString(R.string.apn_settings_menu_check)
			};
	backMainButton=(ImageButton)findViewById(R.id.backMain);
	backMainButton.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			finish();
		}
		});
	
	List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
	// Pairs label i with icon resId[i] under the keys named in the adapter's from array; resId
	// needs at least as many entries as there are labels, or this throws
	// ArrayIndexOutOfBoundsException.
	for (int i = 0; i < get_selfphoneno.length; i++) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ImageView01", resId[i]);
		map.put("TextView01", get_selfphoneno[i]);
		lists.add(map);
	}
	SimpleAdapter adapter = new SimpleAdapter(this, lists,
			R.layout.select_old_memu_list,
			new String[] { "ImageView01", "TextView01" }, new int[] {
					R.id.MenuImageView01, R.id.TextMemu1 });
	setListAdapter(adapter);
	listView = getListView();
	listView.setOnItemClickListener(this);

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	// Positions 0 to 3 follow the label array built in onCreate; any other position does nothing.
	switch (position) {
		case 0:
			// Returns null when that package has no launchable activity, and then the alert asks
			// the user to check the SIM card.
			Intent intentstk = getPackageManager().getLaunchIntentForPackage("com.android.stk");
			if(intentstk!=null){
				logger.info("SSD SelectExistingPhoneMemu stk!=null ");
				startActivity(intentstk);
			}else{
				logger.info("SSD SelectExistingPhoneMemu stk==null ");
				alert.showAlertDialogSTK(SelectExistingPhoneMemu.this, getString(R.string.remind), getString(R.string.please_check_simcard), false);
			}
		break;
		case 1:
			Log.d("SSD", "SSD TOPUP產品列表使用者的網路狀態為 :"+ cd.isConnectingToInternet());
			Log.d("SSD", "SSD TOPUP產品列表的userInternetStatus狀態為 :"+ ConnectionDetector.userInternetStatus);
			logger.info("SSD SelectExistingPhoneMemu TOPUP產品列表使用者的網路狀態為 :"+ cd.isConnectingToInternet());
			logger.info("SSD SelectExistingPhoneMemu  TOPUP產品列表的userInternetStatus狀態為 :"+ ConnectionDetector.userInternetStatus);
			// Without a connection no screen opens; only the error alert is shown.
			if (!cd.isConnectingToInternet()) {
				// The internet is not connected!
				alert.showAlertDialog(SelectExistingPhoneMemu.this, getString(R.string.internet_error),
						getString(R.string.internet_error_msg), false);
			}else{
				Intent in = new Intent(getApplicationContext(),SelectExistingPhoneNo2.class);
				// Forwards the four extras unchanged to the next screen; an absent extra is passed
				// on as null.
				Bundle bundle = new Bundle();
				bundle.putString("TAG_MSISDN", getIntent().getExtras().getString("TAG_MSISDN"));
				bundle.putString("TAG_MNO_ID", getIntent().getExtras().getString("TAG_MNO_ID"));
				bundle.putString("TAG_PRODUCT_ID", getIntent().getExtras().getString("TAG_PRODUCT_ID"));
				bundle.putString("User_Status", getIntent().getExtras().getString("User_Status"));
				logger.info("SSD SelectExistingPhoneMemu TOPUP產品列表bundle :"+bundle);
				in.putExtras(bundle);
				startActivity(in);
			}
		
		break;
		case 2:
			Log.i("SSD", "SSD 可用餘額使用者的網路狀態為 :"+ cd.isConnectingToInternet());
			Log.i("SSD", "SSD 可用餘額的userInternetStatus狀態為 :"+ ConnectionDetector.userInternetStatus);
			logger.info("SSD SelectExistingPhoneMemu 可用餘額使用者的網路狀態為 :"+ cd.isConnectingToInternet());
			logger.info("SSD SelectExistingPhoneMemu  可用餘額的userInternetStatus狀態為 :"+ ConnectionDetector.userInternetStatus);
			logger.info("SSD SelectExistingPhoneMemu  可用餘額的TAG_MNO_ID :"+ getIntent().getExtras().getString("TAG_MNO_ID"));
				// No connectivity check is made here because shortCode performs it before starting
				// any request.
				shortCode(getIntent().getExtras().getString("TAG_MNO_ID"));
		break;
		case 3:
			Log.i("SSD", "SSD APN設定使用者的網路狀態為 :"+ cd.isConnectingToInternet());
			Log.i("SSD", "SSD APN設定的userInternetStatus狀態為 :"+ ConnectionDetector.userInternetStatus);
			logger.info("SSD SelectExistingPhoneMemu APN設定使用者的網路狀態為 :"+ cd.isConnectingToInternet());
			logger.info("SSD SelectExistingPhoneMemu APN設定的userInternetStatus狀態為 :"+ ConnectionDetector.userInternetStatus);
			if (!cd.isConnectingToInternet()) {
				// The internet is not connected!
				alert.showAlertDialog(SelectExistingPhoneMemu.this, getString(R.string.internet_error),
						getString(R.string.internet_error_msg), false);
			}else{
				Intent inn = new Intent(getApplicationContext(),MyApnContext.class);
				Bundle bundlee = new Bundle();
				bundlee.putString("TAG_MSISDN", getIntent().getExtras().getString("TAG_MSISDN"));
				bundlee.putString("TAG_MNO_ID", getIntent().getExtras().getString("TAG_MNO_ID"));
				bundlee.putString("TAG_PRODUCT_ID", getIntent().getExtras().getString("TAG_PRODUCT_ID"));
				bundlee.putString("User_Status", getIntent().getExtras().getString("User_Status"));
				inn.putExtras(bundlee);
				logger.info("SSD SelectExistingPhoneMemu APN設定bundle :"+ bundlee);
				startActivity(inn);
			}
		break;
		 default:
			    break;
	}
	
	}

	private void shortCode(final String mnoIdString){
		Log.d("SSD", "SSD 餘額查詢使用者的網路狀態為 :"+ cd.isConnectingToInternet());
		Log.d("SSD", "SSD 餘額查詢的userInternetStatus狀態為 :"+ ConnectionDetector.userInternetStatus);
		logger.info("SSD SelectExistingPhoneMemu 餘額查詢使用者的網路狀態為 :"+ cd.isConnectingToInternet());
		logger.info("SSD SelectExistingPhoneMemu 餘額查詢的userInternetStatus狀態為 :"+ ConnectionDetector.userInternetStatus);
		if (!cd.isConnectingToInternet()) {
			// The internet is not connected!
			alert.showAlertDialog(SelectExistingPhoneMemu.this, getString(R.string.internet_error),
					getString(R.string.internet_error_msg), false);
		}else{
			// Shown on the main thread before the worker starts; the third argument makes it
			// indeterminate.
			getMaqDialog = ProgressDialog.show(this, getString(R.string.please_wait),
					getString(R.string.reading), true);
			// Network I/O must stay off the main thread, so the request and parsing run here and
			// results return through the handler.
			Thread thread = new Thread() { // 開啟一個thread 執行緒
				public void run() {
					
					try {
						SelectOldPhoneJSONParser jParser = new SelectOldPhoneJSONParser(getApplicationContext());
						// With MNO id "5" the request path becomes LOGIN_API_URL +
						// "/api/lanbemex/queryCustomerInfo/ssd/MNO/5/?host=java".
						strJSONValue = jParser.getJSONFromUrl(CommonUtilities.LOGIN_API_URL+"/api/lanbemex/queryCustomerInfo/ssd/MNO/"+mnoIdString+"/?host=java",SelectExistingPhoneMemu.this);
						logger.info("SSD SelectExistingPhoneMemu 餘額查詢的URL :"+CommonUtilities.LOGIN_API_URL+"/api/lanbemex/queryCustomerInfo/ssd/MNO/"+mnoIdString+"/?host=java");
						// Throws JSONException when "objects" is an array, which is how error
						// responses reach the catch block.
						objectshortCode = strJSONValue.getJSONObject("objects"); 
						Log.d("SSD", "SSD 餘額查詢有無離線  :"+ getIntent().getExtras().getString("User_Status").equals("true"));
						logger.info("SSD SelectExistingPhoneMemu 餘額查詢有無離線 :"+ getIntent().getExtras().getString("User_Status").equals("true"));
						JSONArray shortCodes = objectshortCode.getJSONArray("short_codes");
						// Only the last entry's short_code is kept in JShowCode. An empty array
						// leaves it null, so the handler shows the empty-code alert.
						JShowCode = null;
						// If an entry lacks short_code or name, getString throws; the catch then
						// tries to read "objects" as an array, which fails, and the inner fallback
						// reports a timeout.
						for (int i = 0; i < shortCodes.length(); i++) {
							JSONObject c = shortCodes.getJSONObject(i);
							JShowCode  = c.getString("short_code");
							String JName  = c.getString("name");
							HashMap<String, String> map = new HashMap<String, String>();
							
							
							map.put("TAG_SHORT_CODE", JShowCode);
							map.put("TAG_SHORT_CODE_NAME", JName);
						}
						Log.d("SSD", "SSD 餘額查詢取得簡碼為 :"+ JShowCode  );
						logger.info("SSD SelectExistingPhoneMemu 餘額查詢取得簡碼為 :"+ JShowCode );
						// Only this path sets isShortCodeSuccess, which tells the handler to read
						// JShowCode.
						Message message = new Message();
						
				    	Bundle bundle = new Bundle();
				    	bundle.putBoolean("isShortCodeSuccess", true);

				    	message.setData(bundle);
				    	
					   	//把資料送出去
				    	checkShortCodeHandler.sendMessage(message);
						
					} catch(JSONException e) {
						// The parser signals failures by returning an "objects" array whose first
						// element holds the "error" string instead of short_codes, so the body is
						// read again to classify the failure.
						String errorCode;
						try {
							// An error body is expected as {"objects":[{"error":"..."}]}; any
							// other shape throws and falls to the inner catch.
							objectshortCode = strJSONValue.getJSONArray("objects").getJSONObject(0);
							errorCode = objectshortCode.getString("error");
							// Each known error string maps to one flag; a string matching none of
							// these sends no message, so only the progress dialog closes.
							if("timeout".equals(errorCode)){
								logger.warn("SSD SelectExistingPhoneMemu 餘額查詢 timeout");
								Message message = new Message();
								
						    	Bundle bundle = new Bundle();
						    	bundle.putBoolean("istimeoutError", true);

						    	message.setData(bundle);
						    	
							   	//把資料送出去
						    	checkShortCodeHandler.sendMessage(message);
							}else if("401403".equals(errorCode)){
								logger.warn("SSD SelectExistingPhoneMemu 餘額查詢 401");
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putBoolean("is401Error", true);
								message.setData(bundle);
						    	
							   	//把資料送出去
						    	checkShortCodeHandler.sendMessage(message);
							}else if("dataiserror".equals(errorCode)){
								logger.warn("SSD SelectExistingPhoneMemu 餘額查詢 dataError");

								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putBoolean("isdataError", true);
						    	message.setData(bundle);
						    	
							   	//把資料送出去
						    	checkShortCodeHandler.sendMessage(message);
						    	
							}else if("serverErroring".equals(errorCode)){
								logger.warn("SSD SelectExistingPhoneMemu 餘額查詢 serverError");
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putBoolean("isserverError", true);
						    	message.setData(bundle);
						    	
							   	//把資料送出去
						    	checkShortCodeHandler.sendMessage(message);
							}
						} catch (JSONException e1) {
							// When the body fits neither the success nor the error shape, the user
							// sees the timeout alert.
							logger.warn("SSD SelectExistingPhoneMemu 餘額查詢 JSONException :"+ e1 );
							Message message = new Message();
							Bundle bundle = new Bundle();
							bundle.putBoolean("istimeoutError", true);
							message.setData(bundle);
					    	
						   	//把資料送出去
					    	checkShortCodeHandler.sendMessage(message);
							e1.printStackTrace();
						}
						
						
					} finally {
						// Runs on success and failure alike, so the progress dialog closes
						// whichever message, if any, was sent.
						getMaqDialog.dismiss();
					}
			}
										
			};
			thread.start();
		}
	}
	
	//檢查簡碼
	Handler checkShortCodeHandler = new Handler()
   {
	
	// Runs on the main thread, because the handler is created while the activity is constructed
	// there, so it can show dialogs directly.
	@Override
	public void handleMessage(Message msg) { 
		// Bundle.getBoolean returns false for an absent key, so each message leaves every flag
		// false except the one it set.
		ex404Error = msg.getData().getBoolean("is404Error");
		exShortCodeSuccess = msg.getData().getBoolean("isShortCodeSuccess");
		exTimeoutError = msg.getData().getBoolean("istimeoutError");
		ex401Error = msg.getData().getBoolean("is401Error");
		exServerError = msg.getData().getBoolean("isserverError");
		exDataError = msg.getData().getBoolean("isdataError");
		
		// Flags are tested in a fixed order: timeout, success, data error, 401, server error, then
		// 404. The first true flag picks the alert.
		if(exTimeoutError){
			alert.showAlertDialogTimeout(SelectExistingPhoneMemu.this, getString(R.string.remind), getString(R.string.request_timeout), false);
		}else if(exShortCodeSuccess) {
			// A success with an empty short_codes array, or with an empty code, still reaches here
			// and shows the empty-code alert.
			if(JShowCode==null||JShowCode.length()==0){
				alert.showAlertDialogJsonNull(SelectExistingPhoneMemu.this, getString(R.string.remind), getString(R.string.short_code_isnull), false);
			}else{
				// The raw code is passed for display and a percent-encoded copy for dialing; for
				// example "*123#" becomes "%2A123%23".
				alert.showAlertDialogToDial(SelectExistingPhoneMemu.this, getString(R.string.call_phone1), JShowCode, JShowCode.replace("#", "%23").replace("*", "%2A").replace("+", "%2B"), false);
			}
		}else if(exDataError){
			alert.showAlertDialog4(SelectExistingPhoneMemu.this, getString(R.string.internet_error),
					getString(R.string.json_data_iserror), false);
		}else if(ex401Error){
			alert.showAlertDialog3(SelectExistingPhoneMemu.this, getString(R.string.internet_error), getString(R.string.connection_is_expired), false);
		}else if(exServerError) {
			alert.showAlertDialog2(getResources().getDrawable(R.drawable.login_error_icon),SelectExistingPhoneMemu.this, getString(R.string.server_error), getString(R.string.server_error_please_wait), false);
		}else if(ex404Error) {
			alert.showAlertDialogJsonNull(SelectExistingPhoneMemu.this, getString(R.string.error_item), getString(R.string.json_data_iserror), false);
		}
		
	}}; 
	
	/**
	 * Icons for the menu rows, indexed in parallel with the label array in onCreate; one entry per
	 * row, four in all.
	 */
	private static final int[] resId = new int[] {
			R.drawable.icon_servicepage_1,
			R.drawable.icon_servicepage_2,
			R.drawable.icon_servicepage_3,
			R.drawable.icon_servicepage_4,
	};
}
