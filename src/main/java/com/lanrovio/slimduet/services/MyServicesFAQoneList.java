/*
 * Shows a list of FAQ categories fetched as JSON and opens one category's questions when a row is
 * tapped. getFAQdata shows a progress dialog and starts a worker thread. The thread fills
 * contactList with one row per category, then posts a Message whose single boolean key names the
 * outcome. checkMaqHandler reads that key on the main thread and either binds contactList to the
 * list or shows one alert. A separate button opens MyServicesCSNumber and passes on the
 * TAG_USER_STATUS extra this activity received.
 */
package com.lanrovio.slimduet.services;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanrovio.slimduet.ExitApplication;
import com.lanrovio.slimduet.R;
import com.lanrovio.slimduet.helper.AlertDialogManager;
import com.lanrovio.slimduet.helper.CheckLang;
import com.lanrovio.slimduet.helper.ConnectionDetector;
import com.lanrovio.slimduet.util.CommonUtilities;
import com.lanrovio.slimduet.util.SelectNewPhoneJSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyServicesFAQoneList extends ListActivity implements AdapterView.OnItemClickListener {

	private ImageButton backMainButton;
	private ListView listView;
	private Button callSlimDuetNumber;
	private ProgressDialog getFaqDialog;
	
	
	/**
	 * Built once per activity instance with the activity as its context and reused for the single
	 * fetch.
	 */
	SelectNewPhoneJSONParser jParser = new SelectNewPhoneJSONParser(this);
	/**
	 * Written by the worker thread and read by the adapter only after the success message arrives.
	 * Each map's keys TextView01 and TextView2 must match the adapter's from-array.
	 */
	List<Map<String, Object>> contactList = new ArrayList<Map<String, Object>>();
	AlertDialogManager alert = new AlertDialogManager();

	JSONArray contacts = null;
	JSONArray contactsFaqType2;
	
	private JSONArray FAQjsonArray = null;
	private String faqTypeName, faqType1, faqType2, faqType1Order,
			faqType2Order, faqOrder, faqAnswer;
	private JSONArray faqS;

	//用來判斷是連線失敗或成功的布林值
	private Boolean exFaqSuccess = false, ex404Error = false, exFaqError = false,
			exdateError = false, exServerError = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this line
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_setting_faq_one);
		ExitApplication.addActivity(this);
		
		
		backMainButton = (ImageButton) findViewById(R.id.backMain);
		backMainButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
		callSlimDuetNumber = (Button) findViewById(R.id.faq_call_slimdect);
		Log.d("SSD", "SSD MyServicesFAQoneList 使用者是否離線" + cd.userInternetStatus);

		callSlimDuetNumber.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent serviceNumberIntent = new Intent();
				serviceNumberIntent.setClass(MyServicesFAQoneList.this,
						MyServicesCSNumber.class);

				Bundle bundleServiceNumber = new Bundle();
				// The launching intent must carry extras. The status is read again on every click
				// and is not cached.
				bundleServiceNumber.putString("TAG_USER_STATUS",
						getIntent().getExtras().getString("TAG_USER_STATUS"));
				serviceNumberIntent.putExtras(bundleServiceNumber);

				startActivity(serviceNumberIntent);
				
			}
		});

		// When offline, only the alert is shown. No fetch starts and the list stays empty.
		if (!cd.isConnectingToInternet()) {
			alert.showAlertDialog(MyServicesFAQoneList.this, getString(R.string.internet_error), getString(R.string.internet_error_msg), false);
		} else {
			getFAQdata();
		}

	}
	

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void getFAQdata() {
		//  Android 網路不可存取在主程式，2.2以後要改寫執行緒policy
		if (android.os.Build.VERSION.SDK_INT > 8) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// Shown on the UI thread before the worker starts. The worker's finally block dismisses it
		// on every outcome.
		getFaqDialog = ProgressDialog.show(MyServicesFAQoneList.this,
				getString(R.string.please_wait), getString(R.string.reading), true);
		
		new Thread() {
			
			
			@Override
			public void run() {
				try {

				Log.d("SSD","SS"+ CommonUtilities.LOGIN_API_URL + "/api/ssd/faq?host=java&lang="+CheckLang.lang()+"&faqType1Id=20");

				// The language comes from CheckLang and the first-level FAQ type is fixed at 20. A
				// null result is routed below as a data error.
				FAQjsonArray = jParser.getJSONFromUrlArray(CommonUtilities.LOGIN_API_URL +"/api/ssd/faq/?host=java&lang="+CheckLang.lang()+"&faqType1Id=20", MyServicesFAQoneList.this);

				if (FAQjsonArray != null) {


					Log.d("SSD","FAQ_Json..." + String.valueOf(FAQjsonArray));

					// Each element must hold a faq_type2 string and a faqs array. A missing key
					// throws, jumps to the JSONException handler, and no success message is sent.
					for (int i = 0; i < FAQjsonArray.length(); i++) {
						
						JSONObject c = FAQjsonArray.getJSONObject(i);
						faqTypeName = c.getString("faq_type2");
						faqS = c.getJSONArray("faqs");
						Log.d("test", "SSD 取得FAQJSONfaqs "+ String.valueOf(faqS));
							           
			            Log.d("test", "SSD 取得FAQJSONtype2 "+ faqTypeName);
						HashMap<String, Object> map = new HashMap<String, Object>();

						map.put("TextView01", faqTypeName);
						// The whole faqs JSONArray is stored. SimpleAdapter binds it with
						// toString, so TextMemu2 shows its JSON text, and onItemClick reads that
						// text back.
						map.put("TextView2", faqS);

						contactList.add(map);
					}
					 // Sent only after every element parsed, so the handler never binds a partly
					 // filled list as a success.
					 Message message = new Message();
					 Bundle bundle = new Bundle();
					 bundle.putBoolean("isFaqSuccess", true);
					 message.setData(bundle);

					 checkMaqHandler.sendMessage(message);
				} else {
					
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putBoolean("isdateError", true);
					message.setData(bundle);
		          
					checkMaqHandler.sendMessage(message);
				}
				} catch (JSONException e) {
					//解析失敗時，從回傳的 objects 讀取錯誤類型

					for(int i = 0 ; i < FAQjsonArray.length() ; i ++){
						String errorCode = null;
						try {
							JSONArray errorObjects = FAQjsonArray.getJSONObject(i).getJSONArray("objects");
							 errorCode = errorObjects.getJSONObject(0).getString("error");

							e.printStackTrace();
							//判斷是不是連線timeout
							if ("timeout".equals(errorCode)) {
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putBoolean("isFaqError", true);
								message.setData(bundle);

								checkMaqHandler.sendMessage(message);
							}else if ("dataiserror".equals(errorCode)){
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putBoolean("isdateError", true);
								message.setData(bundle);

								checkMaqHandler.sendMessage(message);
							}else if("serverErroring".equals(errorCode)){
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putBoolean("isServerError", true);
								message.setData(bundle);

								checkMaqHandler.sendMessage(message);
							}else {
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putBoolean("isFaqError", true);
								message.setData(bundle);

								checkMaqHandler.sendMessage(message);
							}
						} catch (JSONException e1) {
							Message message = new Message();
							Bundle bundle = new Bundle();
							bundle.putBoolean("isFaqError", true);
							message.setData(bundle);

							checkMaqHandler.sendMessage(message);


						}


					}



				} catch (Exception e) {
					// Any other failure, such as a runtime exception during the fetch, is reported
					// as the generic FAQ error.
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putBoolean("isFaqError", true);
					message.setData(bundle);

					checkMaqHandler.sendMessage(message);
					e.printStackTrace();
				}finally{
					getFaqDialog.dismiss();
				}
			
			}
		}.start();
		

	}
	/**
	 * Created during construction on the main thread, so it is bound to the main looper and
	 * handleMessage can touch views.
	 */
	Handler checkMaqHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Bundle.getBoolean returns false for absent keys, so each message sets exactly the
        	// flag it carries. A success message gives true, false, false, false.
        	exFaqSuccess = msg.getData().getBoolean("isFaqSuccess");
        	exFaqError = msg.getData().getBoolean("isFaqError");
        	exdateError = msg.getData().getBoolean("isdateError");
        	exServerError = msg.getData().getBoolean("isServerError");
        	//判斷是否建立Adapter
			 if (exFaqSuccess){
					
					// Maps TextView01 to TextMemu1 and TextView2 to TextMemu2 in each row layout.
					SimpleAdapter adapter = new SimpleAdapter(MyServicesFAQoneList.this, contactList,
							R.layout.my_services_faq_one_list, new String[] {
									"TextView01", "TextView2" }, new int[] { R.id.TextMemu1,
									R.id.TextMemu2 });

					setListAdapter(adapter);

					listView = getListView();
					// The click listener is attached only after a successful load, so taps before
					// then do nothing.
					listView.setOnItemClickListener(MyServicesFAQoneList.this);
			 }
			 //判斷連線失敗的問題 並跳出給使用者的訊息
			 if(exdateError){
					// Checked in the order data, server, FAQ. Each message carries only one key,
					// so at most one alert appears per message.
					alert.showAlertDialog4(MyServicesFAQoneList.this, getString(R.string.internet_error), getString(R.string.json_data_iserror), false);
					
					
				}else if(exServerError){
					alert.showAlertDialog2(getResources().getDrawable(R.drawable.login_error_icon),MyServicesFAQoneList.this, getString(R.string.server_error),
							getString(R.string.server_error_please_wait), false);
				}
				else if(exFaqError){
					alert.showAlertDialogTimeout(MyServicesFAQoneList.this, getString(R.string.remind), getString(R.string.request_timeout), false);
					
				}
        }
	};
	
	@Override
	public void onItemClick(AdapterView<?> list, View view, 
			int possition, long id) {
		
		// Values are read from the row's views rather than from contactList. TextMemu2 therefore
		// holds the faqs array as JSON text.
		final String TextMemu2 = ((TextView)view.findViewById(R.id.TextMemu2)).
				getText().toString();
		final String TextMemu1 = ((TextView)view.findViewById(R.id.TextMemu1)).
				getText().toString();
		Log.d("test", "SSD 取得FAQJSOTextMemu2 "+ TextMemu2);
			
		
		
		Intent faqAandQ = new Intent();
		faqAandQ.setClass(MyServicesFAQoneList.this, GetMessage.class);
		
		Bundle bundleService = new Bundle();
		// GetMessage receives the category's faqs JSON text as TAG_A_Q and the category name as
		// TAG_A_Q_TITLE.
		bundleService.putString("TAG_A_Q", TextMemu2);
		bundleService.putString("TAG_A_Q_TITLE", TextMemu1);
		faqAandQ.putExtras(bundleService);
		
		startActivity(faqAandQ);

	}
}
