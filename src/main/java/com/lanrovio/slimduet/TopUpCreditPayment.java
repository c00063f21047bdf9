/*
 * Collects credit-card details for a top-up purchase and runs a two-step exchange with the payment
 * server. The pay button checks field lengths and asks for confirmation. A worker thread then
 * base64-encodes a JSON request and POSTs it through getPaymentFromUrl. The returned status and
 * txId are reported back by a GET to a result URL built from the MSISDN, top-up id, txId and
 * status. Both steps end by posting a Message to the PaymentStatusChangeDialog handler, which
 * turns one boolean flag into a success or error dialog, and the timetag field, set before the
 * second step, changes how getPaymentFromUrl treats a socket timeout.
 */
package com.lanrovio.slimduet;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrovio.slimduet.helper.AlertDialogManager;
import com.lanrovio.slimduet.helper.CheckLang;
import com.lanrovio.slimduet.util.CommonUtilities;
import com.lanrovio.slimduet.util.ConnectionManager;
import com.logentries.android.AndroidLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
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

public class TopUpCreditPayment extends Activity 
{
	public static final String LOG_TAG = "PayDemo";
	private String topUpId;
	private String myMsisdn;
	private String usdPrice;
	private String userCardType;
	private String language;
	private JSONObject statusAndtxIdjson;
	private Button CreditPaymentButton;
	private Button cancelPayment;
	private TextView textUsa;
	private EditText creditcardNumber;
	private EditText expirMmDate;
	private EditText expirYyDate;
	private EditText creditcardSecurityCode;
	/**
	 * Set to "Fail" or "Success" just before the second request, and read by getPaymentFromUrl on
	 * a socket timeout; its initial "Fail" makes a timeout on the first pay request count as an
	 * error.
	 */
	private String timetag = "Fail";
	private AndroidLogger logger;

	/**
	 * Request body filled on the worker thread; it is reused across attempts, and each put
	 * replaces the earlier value under the same key.
	 */
	JSONObject param = new JSONObject();
	/**
	 * Besides holding the pay URL, getPaymentFromUrl compares its url argument against this value
	 * to choose between POST and GET.
	 */
	private String paymentUrl;
	/**
	 * Base64 form of param, written on the worker thread just before the POST reads it.
	 */
	private String encodeParam;
	AlertDialogManager alert = new AlertDialogManager();
	/**
	 * Copies of the flags from the latest handler message; every message rewrites all four.
	 */
	private boolean dataNull = false;
	private boolean paymentStatusNotSuccess = false;
	private boolean jsonNotSuccess = false;
	private boolean paymentStatusIsSuccess = false;


	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);


		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.payment_download);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	

		ExitApplication.addActivity(this);

		creditcardNumber = (EditText) findViewById(R.id.edit_creditcard_number);
		expirMmDate = (EditText) findViewById(R.id.expir_mm_date);
		expirYyDate = (EditText) findViewById(R.id.expir_yy_date);
		creditcardSecurityCode = (EditText) findViewById(R.id.edit_creditcard_security_code);
		CreditPaymentButton = (Button) findViewById(R.id.button_creditcard_payment);
		cancelPayment = (Button) findViewById(R.id.backMain);
		textUsa = (TextView) findViewById(R.id.textViewUsa4);

		// getExtras() is dereferenced directly, so the launching intent must carry extras; a
		// missing key leaves the field null, and usdPrice is both displayed and sent as
		// transactionAmount.
		topUpId = getIntent().getExtras().getString("TAG_TOPUP_ID");
		myMsisdn = getIntent().getExtras().getString("TAG_MSISDN");
		usdPrice = getIntent().getExtras().getString("Text_USD_PRICE");
		userCardType = getIntent().getExtras().getString("Text_Card_type");
		language = CheckLang.langPayment();

		logger = CommonUtilities.logger(getApplicationContext());
		logger.info("SSD TopUpCreditPayment onCreate ");
		Log.d("SSD", "SSD TopUpCreditPayment onCreate ");
		init();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back is intercepted so leaving needs confirmation: the positive button only dismisses,
		// the negative one finishes the activity, and returning true consumes the key so default
		// back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);

			dialog.setTitle(R.string.remind);
			dialog.setMessage(getString(R.string.payment_message9));
			dialog.setCancelable(false);
			dialog.setPositiveButton(getString(R.string.payment_message16), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});
			dialog.setNegativeButton(getString(R.string.payment_message15), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {

					Log.d("SSD", "SSD topup 取消付款");
					logger.info("SSD TopUpCreditPayment 取消付款 ");
					finish();
				}
			});
			dialog.show();
			Log.d("SSD", "SSD backButton");
			logger.info("SSD TopUpCreditPayment onCreate 取消付款");
			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

	private void init()
	{

		// StrictMode exists from API 9 (Gingerbread); the permit-all thread policy lifts its
		// checks, such as those for network or disk access on the calling thread.
		if (android.os.Build.VERSION.SDK_INT > 8)

		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		textUsa.setText(usdPrice);

		// Same confirm-before-leaving dialog as the back key, reached from the on-screen cancel
		// button.
		cancelPayment.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){
				AlertDialog.Builder dialog = new AlertDialog.Builder(TopUpCreditPayment.this);

				dialog.setTitle(R.string.remind);
				dialog.setMessage(getString(R.string.payment_message9));
				dialog.setCancelable(false);
				dialog.setPositiveButton(getString(R.string.payment_message16), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});
				dialog.setNegativeButton(getString(R.string.payment_message15), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						Log.d("SSD", "SSD topup 取消付款");
						logger.info("SSD TopUpCreditPayment 取消付款 ");
						finish();
					}
				});
				dialog.show();

			}
		});


		CreditPaymentButton.setOnClickListener(new View.OnClickListener() 
		{
			// Kept on the listener so the worker thread's finally block can dismiss it whichever
			// path the request takes.
			ProgressDialog PaymentStatusDialog;
			@Override
			public void onClick(View v)
			{
				int creditcardNumberCount = creditcardNumber.getText().toString().length();
				int expirMmDateCount = expirMmDate.getText().toString().length();
				int expirYyDateCount = expirYyDate.getText().toString().length();
				int creditcardSecurityCodeCount = creditcardSecurityCode.getText().toString().length();

				// Validation is by length alone: 16 characters of card number, 2 of month, 2 of
				// year and 3 of security code; anything else shows a toast and sends nothing.
				if(creditcardNumberCount == 16 && expirMmDateCount == 2 && expirYyDateCount == 2 && creditcardSecurityCodeCount == 3) {

					AlertDialog.Builder dialog = null;

					dialog = new AlertDialog.Builder(TopUpCreditPayment.this);
					dialog.setTitle(R.string.payment_message10);
					dialog.setMessage(getString(R.string.payment_message13));
					dialog.setCancelable(false);
					dialog.setPositiveButton(getString(R.string.payment_message17), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							
							// The indeterminate progress dialog is shown from the UI thread, while
							// all network work runs on a new thread started below.
							PaymentStatusDialog = ProgressDialog.show(TopUpCreditPayment.this, getString(R.string.please_wait), getString(R.string.connection), true);
							new Thread(){
								public void run(){
									try {
										// Uses the subscriber id held by LoginActivity when set,
										// otherwise the one saved under LoginSubscriberId in the
										// UserAndSubsciberID preferences, or an empty string if
										// none was saved.
										if(LoginActivity.subscriberId != null){

											param.put("subscriberId", LoginActivity.subscriberId);

										}else{

											SharedPreferences settingsUserAndSubsciberID = getSharedPreferences("UserAndSubsciberID", 0);
											param.put("subscriberId",settingsUserAndSubsciberID.getString("LoginSubscriberId", ""));
										}	

										param.put("transactionAmount", usdPrice);
										param.put("transactionType", "Topup");
										param.put("card", "Credit");
										param.put("cardNumber", creditcardNumber.getText().toString());
										param.put("currency", "USD");
										param.put("cardType", userCardType);
										param.put("productId", topUpId);
										param.put("msisdn", myMsisdn);

										param.put("cardSecurityCode", creditcardSecurityCode.getText().toString());
										// Expiry is sent year first: month 07 and year 25 become
										// "2507".
										param.put("cardExp", expirYyDate.getText().toString() + expirMmDate.getText().toString());
										param.put("lang", language);

										paymentUrl = CommonUtilities.PAYMENT_URL+"/webService/lanbemex/ssd/payment/pay";
									
										logger.info("SSD TopupCreditPayment URL: " + paymentUrl);

										String topUpParam = new String((param.toString()));
										Log.d("SSD","環匯base64前的topup資料...");
										// NO_WRAP keeps the encoded request free of line breaks,
										// so it goes out as one unbroken form value.
										encodeParam = new String(Base64.encode(topUpParam.getBytes(),Base64.NO_WRAP));
										Log.d("SSD","環匯base64後的topup資料...");

									// Because this URL equals paymentUrl, getPaymentFromUrl sends
									// it as a POST; a null result means the body could not be
									// parsed, since every fallback string that method builds is
									// valid JSON.
									statusAndtxIdjson = getPaymentFromUrl(paymentUrl, TopUpCreditPayment.this);
									Log.d("SSD","環匯第一次response的topup資料..." + statusAndtxIdjson);
									logger.info("SSD TopUpCreditPayment 環匯第一次response的topup資料..." + statusAndtxIdjson);
									
									if(statusAndtxIdjson == null) {
										Log.d("SSD", "環匯第一次response..jsonnull.");
										logger.info("SSD TopUpCreditPayment 環匯第一次response..jsonnull.");

										Message message = new Message();
										Bundle data = new Bundle();
										data.putBoolean("isDataNull", true);
										message.setData(data);
										PaymentStatusChangeDialog.sendMessage(message);

									}else{

										// A fallback object has no "status" key, so getString
										// throws JSONException and the catch below reports
										// jsonNotSuccess; any other status than "Success" is still
										// reported to the result URL with the server's txId.
										if(!statusAndtxIdjson.getString("status").equals("Success")){

											Log.d("SSD", "環匯第一次topup response..失敗."+statusAndtxIdjson);
											callBenny2SayFail(statusAndtxIdjson.getString("txId"), statusAndtxIdjson.getString("status"));

										}else {

											Log.d("SSD", "還會第一次topup response.成功TXID" + statusAndtxIdjson.getString("txId"));
											callBenny2(statusAndtxIdjson.getString("txId"), statusAndtxIdjson.getString("status"));

										}

									}

								} catch (JSONException e) {
                           // Both catches report jsonNotSuccess, covering a failed put, a first
                           // response missing status or txId, or any other exception in this
                           // block; the handler then shows the error dialog.
                           logger.warn("SSD TopUpCreditPayment 環匯第一次response jsonException: " + e);
									e.printStackTrace();
									Message message = new Message();
									Bundle data = new Bundle();
									data.putBoolean("jsonNotSuccess", true);
									message.setData(data);
									PaymentStatusChangeDialog.sendMessage(message);

								} catch (Exception e) {
                           logger.warn("SSD TopUpCreditPayment 環匯第一次response Exception: " + e);
									e.printStackTrace();
									Message message = new Message();
									Bundle data = new Bundle();
									data.putBoolean("jsonNotSuccess", true);
									message.setData(data);
									PaymentStatusChangeDialog.sendMessage(message);
								} finally{
									// Closes the progress dialog on every path, after the result
									// message has already been queued.
									PaymentStatusDialog.dismiss();
								}
							}
							}.start();
						}

						});
					// Declining the confirmation only closes the dialog; no request is built or
					// sent.
					dialog.setNegativeButton(getString(R.string.payment_message18), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

							arg0.dismiss();
							
							}
						});
					dialog.show();

					}else{
						Toast.makeText(TopUpCreditPayment.this, getString(R.string.make_sure_the_data_again), Toast.LENGTH_SHORT).show();
					}

				}

			// Reports a failed payment to the result URL, e.g. MSISDN 5551234, top-up id 12, txId
			// abc and status Declined give PAYMENT_URL +
			// /webService/lanbemex/ssd/5551234/payment/12/abc/result/Declined. timetag is set to
			// "Fail" first so a socket timeout yields the error object; the response is only
			// logged, and the handler is told paymentStatusNotSuccess whatever comes back.
			private void callBenny2SayFail(String txIdSstring, String statusString){

				timetag = "Fail";
				Log.d("SSD", "Topup鐶匯交易失敗做第二次response開始做確認." + CommonUtilities.PAYMENT_URL+"/webService/lanbemex/ssd/"+myMsisdn+"/payment/"+ topUpId +"/"+ txIdSstring +"/result/"+ statusString);
				logger.info("SSD Topup鐶匯交易失敗做第二次response開始做確認." + CommonUtilities.PAYMENT_URL+"/webService/lanbemex/ssd/"+myMsisdn+"/payment/"+ topUpId +"/"+ txIdSstring +"/result/"+ statusString);

				statusAndtxIdjson = getPaymentFromUrl(
						CommonUtilities.PAYMENT_URL+"/webService/lanbemex/ssd/"+myMsisdn+"/payment/"+ topUpId +"/"+ txIdSstring +"/result/"+ statusString, 
						TopUpCreditPayment.this);

				Log.d("SSD", "Topup鐶匯交易失敗做第二次.收到的response." + statusAndtxIdjson);
				logger.info("SSD TopUpCreditPayment 鐶匯交易失敗做第二次.收到的response." + statusAndtxIdjson);
					Message message = new Message();
					Bundle data = new Bundle();
					data.putBoolean("paymentStatusNotSuccess", true);
					message.setData(data);
					PaymentStatusChangeDialog.sendMessage(message);

			}

			// Confirms a successful payment with a GET to the same result URL pattern. Setting
			// timetag to "Success" first makes getPaymentFromUrl turn a socket timeout into
			// {"status":"Success","txId":""}, so a timed-out confirmation still ends in the
			// success dialog.
			private void callBenny2(String txIdSstring, String statusString) {


				timetag = "Success";
				Log.d("SSD", "Topup鐶匯交易成功第二次response開始做確認." + CommonUtilities.PAYMENT_URL+"/webService/lanbemex/ssd/"+myMsisdn+"/payment/"+ topUpId +"/"+ txIdSstring +"/result/"+ statusString);
				logger.info("SSD TopUpCreditPayment 鐶匯交易成功第二次response開始做確認." + CommonUtilities.PAYMENT_URL+"/webService/lanbemex/ssd/"+myMsisdn+"/payment/"+ topUpId +"/"+ txIdSstring +"/result/"+ statusString);

				statusAndtxIdjson = getPaymentFromUrl(CommonUtilities.PAYMENT_URL+"/webService/lanbemex/ssd/"+myMsisdn+"/payment/"+ topUpId +"/"+ txIdSstring +"/result/"+ statusString, 
						TopUpCreditPayment.this);
				Log.d("SSD", "Topup鐶匯交易成功第二次..收到的response"+statusAndtxIdjson);
				logger.info("SSD TopUpCreditPayment 鐶匯交易成功第二次..收到的response" + statusAndtxIdjson);


				try {
					// Only a status of exactly "Success" reaches the success dialog; a fallback
					// object without a status key throws JSONException and is reported as
					// paymentStatusNotSuccess, while a null result throws NullPointerException and
					// falls to the generic catch as jsonNotSuccess.
					if(statusAndtxIdjson.getString("status").equals("Success")) {
						Log.d("SSD", "Topup鐶匯交易成功第二次..且Morgan 已收到通知"+statusAndtxIdjson);
						Message message = new Message();
						Bundle data = new Bundle();
						data.putBoolean("paymentStatusIsSuccess", true);
						message.setData(data);
						PaymentStatusChangeDialog.sendMessage(message);


					}else{
              logger.info("SSD TopUpCreditPayment 鐶匯交易成功第二次..收到的response 非Success");
						Message message = new Message();
						Bundle data = new Bundle();
						data.putBoolean("paymentStatusNotSuccess", true);
						message.setData(data);
						PaymentStatusChangeDialog.sendMessage(message);
					}




				} catch (JSONException e) {
					logger.warn("SSD TopUpCreditPayment 鐶匯交易成功第二次.json Exception: " + e);
					e.printStackTrace();
					Log.d("SSD", "Topup鐶匯交易成功第二次..且JSON ERROR");
					Message message = new Message();
					Bundle data = new Bundle();
					data.putBoolean("paymentStatusNotSuccess", true);
					message.setData(data);
					PaymentStatusChangeDialog.sendMessage(message);
				} catch (Exception e) {
					logger.warn("SSD TopUpCreditPayment 鐶匯交易成功第二次.json Exception: " + e);
					e.printStackTrace();
					Message message = new Message();
					Bundle data = new Bundle();
					data.putBoolean("jsonNotSuccess", true);
					message.setData(data);
					PaymentStatusChangeDialog.sendMessage(message);
				}
			}
			});
	}

	/**
	 * Created as a field of the activity, so it is bound to the main thread's looper and
	 * handleMessage runs on the UI thread though messages come from the worker thread. Each
	 * message sets one flag to true and getBoolean returns false for absent keys; flags are tested
	 * in a fixed order, and the three failure flags all show the same error dialog.
	 */
	Handler PaymentStatusChangeDialog = new Handler() {  
		@Override
		public void handleMessage(Message msg) {

			dataNull = msg.getData().getBoolean("isDataNull");
			paymentStatusNotSuccess = msg.getData().getBoolean("paymentStatusNotSuccess");
			jsonNotSuccess = msg.getData().getBoolean("jsonNotSuccess");
			paymentStatusIsSuccess = msg.getData().getBoolean("paymentStatusIsSuccess");

			if(dataNull == true){

				// Already on the UI thread here, so runOnUiThread runs the dialog immediately
				// rather than queuing it.
				runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{	
							alert.showAlertDialogForPaymentError(TopUpCreditPayment.this, getString(R.string.payment_no_success), getString(R.string.payment_no_success_msg), false);
						}
					});
			}
			else if(paymentStatusNotSuccess == true ){

				runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							alert.showAlertDialogForPaymentError(TopUpCreditPayment.this, getString(R.string.payment_no_success), getString(R.string.payment_no_success_msg), false);
						}
					});
			}
			else if(jsonNotSuccess == true ){

				runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							alert.showAlertDialogForPaymentError(TopUpCreditPayment.this, getString(R.string.payment_no_success), getString(R.string.payment_no_success_msg), false);
						}
					});

			}
			else if(paymentStatusIsSuccess == true ){

				// The only path to showAlertDialogForPayment, reached when callBenny2 saw a
				// confirmed "Success".
				runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{	
							alert.showAlertDialogForPayment(TopUpCreditPayment.this, getString(R.string.payment_success), getString(R.string.payment_success_topup_msg), false);

						}
					});

			}
		}
  	};


  	/**
  	 * Performs one HTTP request to url and returns the body parsed as JSON without throwing. It is
  	 * a GET unless url equals paymentUrl, then a POST carrying the encoded request. Non-200
  	 * replies and connection or I/O errors become {"objects":[{"error":"timeout"}]}, which has no
  	 * status key, while a socket timeout becomes a success object instead when timetag is not
  	 * "Fail".
  	 */
  	public JSONObject getPaymentFromUrl(String url,Context context) {
		JSONObject jObj = null;

		String jsonPaymen = null;
		HttpClient client = null;

		try {
			Log.d("SSD", "執行下載httpclientgetPaymentFromUrl");


			HttpParams httpParameters = null;

			httpParameters = new BasicHttpParams();



			// Pool limits and timeouts come from CommonUtilities: the wait for a pooled
			// connection, the connect timeout and the socket read timeout, the last being what
			// raises SocketTimeoutException below.
			ConnManagerParams.setMaxTotalConnections(httpParameters, CommonUtilities.MAX_TOTAL_CONNECTIONS);
			ConnManagerParams.setTimeout(httpParameters, CommonUtilities.WAIT_TIMEOUT);

               HttpConnectionParams.setConnectionTimeout(httpParameters,CommonUtilities.timeoutConnection);

               HttpConnectionParams.setSoTimeout(httpParameters,CommonUtilities.timeoutSocket);

			ConnPerRouteBean connPerRoute = new ConnPerRouteBean(CommonUtilities.MAX_ROUTE_CONNECTIONS);
			ConnManagerParams.setMaxConnectionsPerRoute(httpParameters, connPerRoute);


			client = ConnectionManager.getNewHttpClient(httpParameters);
			HttpRequestBase request = new HttpGet(url);
			if (url.equals(paymentUrl)) {	// the pay request's card data go in a POST form body, not in the URL
				HttpPost post = new HttpPost(url);
				// The form holds a single field, a, whose value is "f" followed by the base64
				// request.
				post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("a", "f" + encodeParam))));
				request = post;
			}
			// Every request sends this User-Agent and then shares LoginActivity's cookie store;
			// the cast on the next line requires ConnectionManager to return a DefaultHttpClient.
			request.addHeader("User-Agent", "Android");

			((DefaultHttpClient) client).setCookieStore(LoginActivity.mCookie);

			HttpResponse httpResponse = null;
			int statusCode = 0;
               httpResponse = client.execute(request);
               statusCode = httpResponse.getStatusLine().getStatusCode();

               // Only a 200 has its body read; a newline is appended after each line, which
               // JSONObject skips as whitespace.
               if (statusCode == 200) {
						HttpEntity httpEntity = httpResponse.getEntity();
						InputStream is = httpEntity.getContent();

		                   BufferedReader reader = new BufferedReader(
                             new InputStreamReader(is, "UTF-8"), 8);
                             StringBuilder sb = new StringBuilder();
                             String line = null;
                             while ((line = reader.readLine()) != null) {
                                 sb.append(line + "\n");
                             }
                             is.close();
				           Log.d("SSD", "取得下載門號的原始json"+sb);
				           jsonPaymen = sb.toString();

				}else{
					Log.d("SSD", "SSD 執行下載httpclient...statusCode" + statusCode);
					jsonPaymen = "{\"objects\":[{\"error\":\"timeout\"}]}";
				}


		} catch (ConnectTimeoutException e) {
           	// ConnectTimeoutException and SocketTimeoutException are both IOException subclasses,
           	// so they are caught before the IOException clause to get their own handling.
           	Log.d("SSD", "SSD ConnectTimeEX");
			jsonPaymen = "{\"objects\":[{\"error\":\"timeout\"}]}";

       }catch (SocketTimeoutException e) {

           	Log.d("SSD", "SSD SocketTimeoutEx respon");
           	logger.info("SSD SocketTimeoutEx respon:"+ e);
           e.printStackTrace();

			// After a successful payment, a timeout on the confirmation call counts as success
			if("Fail".equals(timetag)){
				jsonPaymen = "{\"objects\":[{\"error\":\"timeout\"}]}";
			}else {
				jsonPaymen = "{\"status\":\"Success\",\"txId\":\"\"}";
			}

       } catch (IOException e) {
           e.printStackTrace();
           Log.d("SSD", "SSD IOEX");
			jsonPaymen = "{\"objects\":[{\"error\":\"timeout\"}]}";

       } catch (Exception e) {
           Log.d("SSD", "SSD IOEX");
			jsonPaymen = "{\"objects\":[{\"error\":\"timeout\"}]}";
       } finally {
			// A new client is built on each call, so its connection manager is shut down here
			// whatever the outcome.
			if (client != null) client.getConnectionManager().shutdown();
       }

		try {
			// An empty or non-JSON 200 body fails to parse here, leaving jObj null as the return
			// value.
			jObj = new JSONObject(jsonPaymen);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jObj;             
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		finish();
	}
}
