/*
 * Lists the products offered for one country and passes the chosen one on to SelectPackageDetail.
 * onCreate starts a ProgressTask. Its doInBackground checks the connection, builds the product
 * query URL from a subscriber id and the MCC in the Intent, and fetches JSON. It turns each entry
 * of the reply's "objects" array into a map in contactList, or shows an alert when the reply is an
 * error. onPostExecute binds contactList to the list. On a tap it copies that row's fields and the
 * incoming credentials into a new Intent. onDestroy cancels the task and closes its dialog.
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
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanrovio.slimduet.helper.AlertDialogManager;
import com.lanrovio.slimduet.helper.CheckLang;
import com.lanrovio.slimduet.helper.ConnectionDetector;
import com.lanrovio.slimduet.util.AlterDialogForChange;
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

/**
 * The launching Intent must carry extras, since TAG_MCC, TAG_USER_STATUS, User_Name and
 * User_Passwords are read from getExtras() without a null check.
 */
public class SelectLocalProduct extends  ListActivity{

	/**
	 * Key of the JSON array that holds one object per product, or one entry per error when the
	 * reply is an error.
	 */
	private static final String TAG_OBJECTS = "objects";
	// 所需要的參數名
	private static final String TAG_USD_PRICE = "usd_price";
	/**
	 * Each of these names is both the field read from a product object and the map key that
	 * onPostExecute binds to a row view.
	 */
	private static final String TAG_RMB_PRICE = "rmb_price";
	private static final String TAG_LOCAL_PRICE = "local_price";
	private static final String TAG_PROMOION_MESSAGE = "promotion_message";
	private static final String TAG_PRODUCT_NAME = "product_name";
	private static final String TAG_PRODUCT_ID = "product_id";
	private static final String TAG_MNO_ID = "mno_id";
	private static final String TAG_LOCAL_CURRENCY = "local_currency";
	private static final String TAG_BUYABLE = "buyable";
	private static final String TAG_PRODUCT_IMAGE = "product_image";

	private ImageButton backMainButton;
	// 偵測網路狀態
	ConnectionDetector cd;
	AlertDialogManager alert = new AlertDialogManager();
	AlterDialogForChange joinMember = new AlterDialogForChange();

	ArrayList<HashMap<String, String>> jsonlist = new ArrayList<HashMap<String, String>>();

	private AndroidLogger logger;
	private String queryProductUrl;
	private ProgressTask task;	// the load, released in onDestroy

	/**
	 * Overwritten for each product parsed, so after the loop they hold the last product's values;
	 * each row's own values live in its map in contactList.
	 */
	private String JBuyable, JProductUrl, JProductImage,  errorCode;

	/**
	 * Reply of the product query; null when the parser returned none.
	 */
	private JSONObject json;
	JSONArray contacts = null;
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD) @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题
		setContentView(R.layout.select_new_phone_cost);
		ExitApplication.addActivity(this);
		logger = CommonUtilities.logger(getApplicationContext());
		logger.info("SSD SelectLocalProduct onCreate ");
		android.util.Log.d("SSD", "SSD SelectLocalProduct onCreate ");
		backMainButton = (ImageButton) findViewById(R.id.backMain);
		// Listening to backMain button
		backMainButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// 關閉Activity
				finish();
			}
		});
		// Kept in a field so onDestroy can cancel it; building it reads the Intent extras, so a
		// missing bundle fails here.
		task = new ProgressTask(SelectLocalProduct.this);
		task.execute();
	}

	@Override
	protected void onDestroy() {
		// The load must not keep this screen's dialog, nor show its list on a dead window
		task.cancel(true);
		// Also runs when onPostExecute has already closed the dialog; Dialog.dismiss does nothing
		// on a dialog that is not showing.
		task.dialog.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Background load of the product list. Its results reach the UI only through contactList,
	 * because onPostExecute never reads the Boolean.
	 */
	public class ProgressTask extends AsyncTask<String, Void, Boolean> {

		private ListActivity activity;
		List<Map<String, Object>> contactList = new ArrayList<Map<String,Object>>();
		private ProgressDialog dialog;
		private Context context;
		/**
		 * Initialised on the UI thread when onCreate builds the task; mcc later becomes the nation
		 * segment of the query URL.
		 */
		final String diaplyname = getIntent().getExtras().getString("TAG_COUNTRY_NAME");
		final String downloaded = getIntent().getExtras().getString("TAG_DOWNLOADED");
		final String mcc = getIntent().getExtras().getString("TAG_MCC");
		private AndroidLogger logger;
		
		/**
		 * Builds the dialog here on the UI thread, so onPreExecute only has to set its text and
		 * show it.
		 */
		public ProgressTask(ListActivity activity) {
			this.activity = activity;
			logger = CommonUtilities.logger(getApplicationContext());
			context = activity;
			dialog = new ProgressDialog(context);
			// The spinner cannot be dismissed by the user; only onPostExecute (or onDestroy) closes it.
			this.dialog.setCancelable(false);
		}
		protected void onPreExecute() {
			this.dialog.setMessage(getText(R.string.please_wait));
			this.dialog.show();
		}
		/**
		 * Runs after every path of doInBackground. contactList may be empty after a connection,
		 * null-reply or error-reply path, giving an empty list. It may also hold the products
		 * parsed before a JSONException.
		 */
		protected void onPostExecute(final Boolean success) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			// 用SimpleAdapter將資料表達成Item List
			SimpleAdapter adapter= new SimpleAdapter(this.activity, contactList, R.layout.select_new_phone_cost2,
					new String[]{
							TAG_PRODUCT_ID,
							TAG_USD_PRICE,
							TAG_PRODUCT_NAME,
							TAG_PROMOION_MESSAGE,
							TAG_RMB_PRICE,
							TAG_MNO_ID,
							TAG_LOCAL_CURRENCY,
							TAG_LOCAL_PRICE,
							TAG_BUYABLE,
							TAG_PRODUCT_IMAGE},
					new int[]{R.id.Text_product_id,
							  R.id.Text_usd_price, 
							  R.id.Text_product_name, 
							  R.id.Text_promoion_message,
							  R.id.Text_rmb_price,
							  R.id.Text_mno_id,
							  R.id.Text_local_currency,
							  R.id.Text_local_price,
							  R.id.Text_buyable,
							  R.id.Text_product_image});
			// Row i shows map i of contactList, so a click position is also an index into
			// contactList.
			setListAdapter(adapter);

			// 按下Item後的動作
			final ListView lv = getListView();
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// 取得Item的資料
					String textJUsdPrice = ((TextView) view.findViewById(R.id.Text_usd_price)).getText().toString();
					// Values are read back from the clicked row's TextViews, that is, the text the
					// adapter bound from that row's map.
					String textLocalPrice = ((TextView) view.findViewById(R.id.Text_local_price)).getText().toString();
					String textLocalCurrency = ((TextView) view.findViewById(R.id.Text_local_currency)).getText().toString();
					String textProductName = ((TextView) view.findViewById(R.id.Text_product_name)).getText().toString();
					String textProductId = ((TextView) view.findViewById(R.id.Text_product_id)).getText().toString();
					String textBuyAble = ((TextView) view.findViewById(R.id.Text_buyable)).getText().toString();
					String textProductImage = ((TextView) view.findViewById(R.id.Text_product_image)).getText().toString();
					String textRmbPrice = ((TextView) view.findViewById(R.id.Text_rmb_price)).getText().toString();

					// 建立Intent物件
					Intent in = new Intent(getApplicationContext(),
							SelectPackageDetail.class);
					// 將Item的資料放至Bundle物件
					Bundle bundle = new Bundle();
					bundle.putString("Text_USD_PRICE", textJUsdPrice);
					bundle.putString("TAG_LOCAL_PRICE", textLocalPrice);
					bundle.putString("TAG_LOCAL_CURRENCY", textLocalCurrency);
					// User status and credentials are passed on from this activity's own Intent,
					// not from the product data.
					bundle.putString("TAG_USER_STATUS", getIntent().getExtras().getString("TAG_USER_STATUS"));
					bundle.putString("TAG_USER_BUYABLE", textBuyAble);
					bundle.putString("TAG_RMB_PRICE", textRmbPrice);
					bundle.putString("TAG_PRODUCT_ID", textProductId);
					bundle.putString("TAG_PRODUCT_NAME", textProductName);
					bundle.putString("ACTIVITY_TYPE", "d");
					// product_url has no view in the row, so it comes from contactList by
					// position. For example, a tap on the third row (position 2) forwards
					// contactList.get(2)'s product_url.
					bundle.putString("PRODUCT_URL", (String) contactList.get(position).get("product_url"));
					// An empty image text leaves PRODUCT_IMAGE out of the bundle instead of
					// passing an empty string.
					if(!"".equals(textProductImage)){
						bundle.putString("PRODUCT_IMAGE", textProductImage);
					}
					bundle.putString("User_Name", getIntent().getExtras().getString("User_Name"));
					bundle.putString("User_Passwords", getIntent().getExtras().getString("User_Passwords"));
					// 將Bundle物件加到intent物件
					in.putExtras(bundle);
					// 記錄時不含密碼
					Bundle logBundle = new Bundle(bundle);
					logBundle.remove("User_Passwords");
					logger.info("SSD SelectLocalProduct  bundle..." + logBundle);
					android.util.Log.d("SSD", "SSD SelectLocalProduct  bundle..." + logBundle);
					// 開啟SelectPackageDetail.javaActivity
					startActivity(in);
				}
			});
		}

		/**
		 * Runs on the worker thread. Each alert it raises is posted with runOnUiThread, because
		 * dialogs must be shown from the UI thread.
		 */
		@Override
		protected Boolean doInBackground(String... args) {
			cd = new ConnectionDetector(getApplicationContext());
			SelectNewPhoneJSONParser jParser = new SelectNewPhoneJSONParser(getApplicationContext());

            //解決android.os.NetworkOnMainThreadException
   	 		if (android.os.Build.VERSION.SDK_INT > 8) {
   	 			// Relaxes the thread policy on API levels above 8; setThreadPolicy affects only
   	 			// the calling thread, here the task's worker thread.
   	 			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
   	 					.permitAll().build();
   	 			StrictMode.setThreadPolicy(policy);
            }
   	   	
   	 		android.util.Log.d("SSD", "SSD 選擇產品時,使用者的網路狀態為 :" + String.valueOf(cd.isConnectingToInternet()));
   	 		android.util.Log.d("SSD", "SSD 選擇產品時,使用者的userInternetStatus狀態為 : " + ConnectionDetector.userInternetStatus);
   	 		android.util.Log.d("SSD", "SSD 選擇產品時,subscriberId :" + LoginActivity.subscriberId);        
            logger.info("SSD SelectLocalProduct  doInBackground 使用者的網路狀態為: " + String.valueOf(cd.isConnectingToInternet()));
            logger.info("SSD SelectLocalProduct  doInBackground userInternetStatus狀態為 : " + ConnectionDetector.userInternetStatus);
        	logger.info("SSD SelectLocalProduct  doInBackground subscriberId :" + LoginActivity.subscriberId);      	 		
   	 	 // Without a connection no request is made and contactList stays empty, so the alert
   	 	 // appears over an empty list.
   	 	 if (!cd.isConnectingToInternet()) {
   	 		// Internet Connection is not present
   	 		runOnUiThread(new Runnable() {
   	 			public void run() {
   	 				//跳出警告訊息
   	 				alert.showAlertDialog(SelectLocalProduct.this, getString(R.string.internet_error),
   	 						getString(R.string.internet_error_msg), false);	
   	 			}
   	 		});
   	 	 }else{
           //判斷是否有SubsciberID了
	           if(LoginActivity.subscriberId != null){
		           // Uses the subscriber id held in LoginActivity's static field first. For
		           // example, id 42 and mcc 466 give LOGIN_API_URL +
		           // "/api/ssd/subscriber/42/nation/466/product/?lang=" followed by the language
		           // code from CheckLang.
		           queryProductUrl = CommonUtilities.LOGIN_API_URL
					+ "/api/ssd/subscriber/"+LoginActivity.subscriberId+"/nation/"+mcc+"/product/?lang="+CheckLang.lang();
	           }else{
					// Falls back to the id saved under LoginSubscriberId, or the default empty
					// string when that key is absent.
					SharedPreferences settingsUserAndSubsciberID = getSharedPreferences("UserAndSubsciberID", 0);
					queryProductUrl = CommonUtilities.LOGIN_API_URL
					+ "/api/ssd/subscriber/"+settingsUserAndSubsciberID.getString("LoginSubscriberId", "")+"/nation/"+mcc+"/product/?lang="+CheckLang.lang();
	           }
	           android.util.Log.d("SSD", "SSD 選擇產品,有連線跑帳號登入URL");
               logger.info("SSD SelectLocalProduct  doInBackground URL :" + queryProductUrl);
           
               json = jParser.getJSONFromUrl(queryProductUrl, SelectLocalProduct.this); 
               android.util.Log.d("SSD", "SSD 選擇產品,取得json:" + String.valueOf(json));
               logger.info("SSD SelectLocalProduct  doInBackground json :" + String.valueOf(json));
            //判斷是否有Json data
 				if (json == null) {
 					// A null reply shows an alert and adds nothing to contactList.
 					runOnUiThread(new Runnable() {
 						public void run() {
 							alert.showAlertDialog(SelectLocalProduct.this, getString(R.string.error_item),
 									getString(R.string.json_data_isnull), false);				
 						}
 					});
            } else {
				try {
					// Every field is read with getString, which throws JSONException when the
					// field is absent. So a product missing any of these fields ends the loop and
					// moves to the error-reply handling, and products added before it stay in
					// contactList.
					contacts = json.getJSONArray(TAG_OBJECTS);
					// 迴圈讀取每個Item
					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);

						// 取出每個Item的欄位資料
						final String JProductName = c.getString(TAG_PRODUCT_NAME);
						String JProductId = c.getString(TAG_PRODUCT_ID);
						final String JUsdPrice= c.getString(TAG_USD_PRICE);
						final String JLocalPrice = c.getString(TAG_LOCAL_PRICE);
						final String JMnoID = c.getString(TAG_MNO_ID);
						final String JRmb = c.getString(TAG_RMB_PRICE);
						final String JLocalCurrency = c.getString(TAG_LOCAL_CURRENCY);
						final String JPromoion_message = c.getString(TAG_PROMOION_MESSAGE);
						JBuyable = c.getString(TAG_BUYABLE);
						JProductUrl = c.getString("product_url");
						JProductImage = c.getString(TAG_PRODUCT_IMAGE);
						final String JLocakCurrency = c.getString(TAG_LOCAL_CURRENCY);

						// 將每個產品品項資料存入HashMap key/value 做為每次的子儲存單位
						HashMap<String, Object> map = new HashMap<String,Object>();
						map.put(TAG_PRODUCT_NAME, JProductName);
						map.put(TAG_PRODUCT_ID, JProductId);
						map.put(TAG_USD_PRICE, JUsdPrice);
						map.put(TAG_LOCAL_PRICE, JLocalPrice);
						map.put(TAG_RMB_PRICE, JRmb);
						map.put(TAG_MNO_ID, JMnoID);
						map.put(TAG_LOCAL_CURRENCY, JLocalCurrency);
						map.put(TAG_PROMOION_MESSAGE, JPromoion_message);
						map.put(TAG_BUYABLE, JBuyable);
						map.put(TAG_LOCAL_CURRENCY, JLocakCurrency);
						map.put(TAG_PRODUCT_IMAGE, JProductImage);
						map.put("product_url", JProductUrl);

						// 將HashMap子物件加到List裡
						contactList.add(map);
					}
				} catch (JSONException e) {
					// Re-reads the reply as an error list. Each entry of objects should carry an
					// error code that picks the alert; a code other than the four below shows
					// nothing.
					try {
						contacts = json.getJSONArray(TAG_OBJECTS);
						// 迴圈讀取每個Item
						for (int i = 0; i < contacts.length(); i++) {
							JSONObject c = contacts.getJSONObject(i);
							// 取出每個Item的欄位資料
							errorCode = c.getString("error");
							// For example, a reply whose first entry is {"error":"timeout"} fails
							// at product_name in the first loop, then reaches this branch and
							// shows the timeout reminder.
							if("timeout".equals(errorCode)){
								android.util.Log.d("SSD", "SSD 門號下載第二頁 timeout");
								logger.warn("SSD SelectLocalProduct  timeout");
								runOnUiThread(new Runnable() {
									public void run() {
										alert.showAlertDialogTimeout(context, context.getString(R.string.remind),
												context.getString(R.string.request_timeout), false);
									}
								});    
							}else if("401403".equals(errorCode)){
								android.util.Log.d("SSD", "SSD 門號下載第二頁 401");
								logger.warn("SSD SelectLocalProduct  401");
	 							runOnUiThread(new Runnable() {
	 								public void run() {
	 									alert.showAlertDialog3(context, context.getString(R.string.internet_error),
	 											context.getString(R.string.connection_is_expired), false);
	 								}
	 							});    								
							}else if("dataiserror".equals(errorCode)){
								android.util.Log.d("SSD", "SSD 門號下載第二頁 dataError");
								logger.warn("SSD SelectLocalProduct  dataError");
								runOnUiThread(new Runnable() {
									public void run() {
										alert.showAlertDialog4(context, context.getString(R.string.internet_error),
												context.getString(R.string.json_data_iserror), false);
									}
								});    
							}else if("serverErroring".equals(errorCode)){
								android.util.Log.d("SSD", "SSD 門號下載第二頁 serverError");
								logger.warn("SSD SelectLocalProduct serverError");
								runOnUiThread(new Runnable() {
									public void run() {
										alert.showAlertDialog2(getResources().getDrawable(R.drawable.login_error_icon), SelectLocalProduct.this,
												getString(R.string.server_error), getString(R.string.server_error_please_wait), false);
									}
								});    
							}	
						}
					} catch (JSONException e2) {
						// Reached when objects is missing or an entry has no error field, such as
						// a normal product that lacks one field. This path shows the same reminder
						// as the timeout code.
						android.util.Log.d("SSD", "SSD 門號下載第二頁 JSONException" + e2);
						logger.warn("SSD SelectLocalProduct  JSONException" + e2);
						runOnUiThread(new Runnable() {
							public void run() {
								alert.showAlertDialogTimeout(context, context.getString(R.string.remind),
										context.getString(R.string.request_timeout), false);
							}
						});    
						e2.printStackTrace();
					}
				}
           		}
   	 	}
           // doInBackground has no other return, so onPostExecute always receives null as success.
           return null;
	  }
	}
}
