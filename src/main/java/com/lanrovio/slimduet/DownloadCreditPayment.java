/*
 * Collects a card number, expiry and security code for a download purchase and runs a two-step
 * card payment against the payment server. A click on the pay button checks the field lengths and
 * asks for confirmation. A worker thread then posts a Base64-encoded JSON request and uses the
 * returned txId and status to make a second result request by GET. Each outcome travels as a
 * Bundle flag in a Message to the PaymentStatusChangeDialog handler, which shows the success or
 * error alert. paymentUrl and encodeParam are shared fields read by getPaymentFromUrl, so both
 * must be set before the first request.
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
import org.apache.http.HttpStatus;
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

public class DownloadCreditPayment extends Activity {
	private EditText creditcardNumber, expirMmDate, expirYyDate, creditcardSecurityCode;
	private Button creditPaymentButton;
	private Button cancelPayment;
	private TextView textUsa;
	private JSONObject getJsonResponse;
	private String productId;
	/**
	 * Set to "Success" or "Fail" by the two second-step methods and read only by the
	 * socket-timeout log in getPaymentFromUrl; it starts as "Fail".
	 */
	private String timetag = "Fail";
	private String riverUrl;
	/**
	 * One request object lives for the whole activity; each confirmed payment puts the same keys
	 * again, so the latest click's values overwrite earlier ones.
	 */
	JSONObject param = new JSONObject();
	AlertDialogManager alert = new AlertDialogManager();
	private String usdPrice;
	private String language;
	private String userCardType;
	public static final String LOG_TAG = "PayDemo";
	/**
	 * Holds the pay endpoint URL; getPaymentFromUrl compares its url argument with this value to
	 * choose POST or GET, so it must be assigned before the first request.
	 */
	private String paymentUrl;
	/**
	 * Base64 text of param, built on the worker thread just before the pay request and sent in the
	 * form body by getPaymentFromUrl.
	 */
	private String encodeParam;
	private AndroidLogger logger;

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// remove title bar

		setContentView(R.layout.payment_download);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ExitApplication.addActivity(this);

		// 取得畫面UI設定內容
		creditcardNumber = (EditText) findViewById(R.id.edit_creditcard_number);
		expirMmDate = (EditText) findViewById(R.id.expir_mm_date);
		expirYyDate = (EditText) findViewById(R.id.expir_yy_date);
		creditcardSecurityCode = (EditText) findViewById(R.id.edit_creditcard_security_code);
		creditPaymentButton = (Button) findViewById(R.id.button_creditcard_payment);
		cancelPayment = (Button) findViewById(R.id.backMain);
		textUsa = (TextView) findViewById(R.id.textViewUsa4);

		// The launching intent must carry extras; the price text is both shown in textUsa and sent
		// as transactionAmount, and the card type is sent unchanged as cardType.
		Bundle bundle = getIntent().getExtras();
		productId = bundle.getString("TAG_PRODUCT_ID");
		usdPrice = bundle.getString("Text_USD_PRICE");
		userCardType = bundle.getString("Text_Card_type");

		// 判斷為中文版或英文版的別
		language = CheckLang.langPayment();
		logger = CommonUtilities.logger(getApplicationContext());
		logger.info("SSD DownloadCreditPayment onCreate " + language);
		Log.d("SSD", "SSD DownloadCreditPayment onCreate " + language);
		// init() reads textUsa, usdPrice and the buttons, so it has to run after the views and
		// extras above are loaded.
		init();
	}

	
	/*
	 * 設定重要回復鍵
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key opens the same stay-or-leave prompt as the cancel button: payment_message16
		// only closes the prompt, while payment_message15 logs the cancellation and finishes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.remind);
			builder.setMessage(getString(R.string.payment_message9));
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.payment_message16),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(getString(R.string.payment_message15),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.d("SSD", "SSD 取消付款");
                            logger.info("SSD DownloadCreditPayment 取消付款 ");
							finish();
						}
					});
			builder.show();
			// 由對話框決定是否離開, 不交給預設的返回處理
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	private void init() {
		// StrictMode exists from API 9, so the permitAll thread policy is applied only above SDK
		// 8; it lifts every StrictMode check on the calling thread.
		if (android.os.Build.VERSION.SDK_INT > 8) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		 
		textUsa.setText(usdPrice);
		
		// Shows the same prompt as the back key, but here the cancel log lines run as soon as the
		// prompt appears, before the user picks a button.
		cancelPayment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(DownloadCreditPayment.this);// 建构dialog
				dialog.setTitle(R.string.remind);
				dialog.setMessage(getString(R.string.payment_message9));
				dialog.setCancelable(false);// 不可取消dialog
				dialog.setPositiveButton(getString(R.string.payment_message16), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.setNegativeButton(getString(R.string.payment_message15), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				dialog.show();
				Log.d("SSD", "SSD 取消付款");
                logger.info("SSD DownloadCreditPayment 取消付款 ");
			}
		});

		// This listener instance keeps the progress dialog and the latest server reply, which
		// onClick and the two second-step methods share.
		creditPaymentButton.setOnClickListener(new View.OnClickListener() {
			// 支付狀態progress dialog
			ProgressDialog PaymentStatusDialog;
			private JSONObject statusAndtxIdjson;

			@Override
			public void onClick(View v) {
				// Only text lengths are checked: a 16-character number, month "05", year "27" and
				// code "123" pass, while a 15-character number or a one-character month shows the
				// toast and sends nothing.
				int creditcardNunLength = creditcardNumber.getText().toString().length();
				int expirMmDateLength = expirMmDate.getText().toString().length();
				int expirYyDateLength = expirYyDate.getText().toString().length();
				int creditcardSecurityCodeLength = creditcardSecurityCode.getText().toString().length();
				if (((creditcardNunLength == 16) && (expirMmDateLength == 2) && (expirYyDateLength == 2)
						&& (creditcardSecurityCodeLength == 3))) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(DownloadCreditPayment.this);// 建构dialog
					dialog.setTitle(R.string.payment_message10);
					dialog.setMessage(getString(R.string.payment_message13));
					dialog.setCancelable(false);// 不可取消dialog
					dialog.setPositiveButton(getString(R.string.payment_message17),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// 支付狀態progress dialog
									PaymentStatusDialog = ProgressDialog.show(DownloadCreditPayment.this, getString(R.string.please_wait),
											getString(R.string.connection), true);
									// The network calls run on a new thread, and results reach the
									// UI only through PaymentStatusChangeDialog messages; the
									// finally block closes the progress dialog on every path.
									new Thread() {
										public void run() {
											// The logged-in subscriber id held by LoginActivity is
											// preferred; otherwise the id saved under
											// LoginSubscriberId in the UserAndSubsciberID
											// preferences is used, and an empty string is sent if
											// none was stored.
											try {
												/**
												 * 因要以登入的帳號支付，因此取得 登入 subscriberId
												 */
												if (LoginActivity.subscriberId != null) {
													param.put("subscriberId", LoginActivity.subscriberId);
												} else {
													SharedPreferences settingsUserAndSubsciberID = getSharedPreferences("UserAndSubsciberID", Context.MODE_PRIVATE);
													param.put("subscriberId", settingsUserAndSubsciberID.getString("LoginSubscriberId", ""));
												}
												param.put("transactionAmount", usdPrice);
												param.put("transactionType", "Download");
												param.put("card", "Credit");
												param.put("cardNumber", creditcardNumber.getText().toString());
												param.put("currency", "USD");
												param.put("cardType", userCardType);
												param.put("productId", productId);
												// msisdn is sent as the four-letter text "null", not
												// as a JSON null.
												param.put("msisdn", "null");
												param.put("cardSecurityCode", creditcardSecurityCode.getText().toString());
												// Expiry is year followed by month, so year "27" and
												// month "05" give "2705".
												param.put("cardExp", expirYyDate.getText().toString() + expirMmDate.getText().toString());
                                                param.put("lang", language);
												paymentUrl = CommonUtilities.PAYMENT_URL + "/webService/lanbemex/ssd/payment/pay";
                                                logger.info("SSD DownloadCreditPayment URL: " + paymentUrl);
												String downloadParam = new String(param.toString());
												Log.d("SSD", "環匯base64前的資料...");
												// NO_WRAP keeps the Base64 text on one line with no
												// trailing newline, so it fits in a single form
												// value; getBytes() uses the platform default
												// charset.
												encodeParam = new String(Base64.encode(downloadParam.getBytes(), Base64.NO_WRAP));
												Log.d("SSD", "環匯base64後的資料...");
                                                // Because this url equals paymentUrl,
                                                // getPaymentFromUrl sends this first call as a POST
                                                // carrying encodeParam.
                                                statusAndtxIdjson = getPaymentFromUrl(paymentUrl, DownloadCreditPayment.this);
												Log.d("SSD", "環匯第一次response的資料..." + statusAndtxIdjson);
                                                logger.info("SSD DownloadCreditPayment 環匯第一次response的資料..." + statusAndtxIdjson);
                                                // A null reply means the body could not be parsed as
                                                // JSON. The fallback body built for errors is valid
                                                // JSON but has no status key, so getString throws
                                                // instead and control reaches the JSONException
                                                // branch.
                                                if (statusAndtxIdjson == null) {
													Log.d("SSD", "環匯第一次response..jsonnull.");
                                                    logger.info("SSD DownloadCreditPayment 環匯第一次response的資料 json is null");
													Message message = new Message();
													Bundle bundle = new Bundle();
													bundle.putBoolean("isDataNull", true);
													message.setData(bundle);
													PaymentStatusChangeDialog.sendMessage(message);
												} else {
													// 電匯第一次response狀態失敗,打第２次
													if (!statusAndtxIdjson.getString("status").equals("Success")) {
														// Any status other than Success takes the fail path,
														// which still sends the txId and status to the
														// server before the error is shown; a reply without
														// txId throws JSONException here.
														Log.d("SSD", "環匯第一次response..失敗." + statusAndtxIdjson);
														callBenny2SayFail(statusAndtxIdjson.getString("txId"), statusAndtxIdjson.getString("status"));
													} else if (statusAndtxIdjson.getString("status").equals("Success")) {
														Log.d("SSD", "環匯第一次response.成功TXID" + statusAndtxIdjson.getString("txId"));
														callBenny2(statusAndtxIdjson.getString("txId"), statusAndtxIdjson.getString("status"));
													}
												}
											} catch (JSONException e) {
                                                // Covers replies that lack status or txId, including
                                                // the fallback error JSON, and reports them as
                                                // jsonNotSuccess.
                                                logger.warn("SSD DownloadCreditPayment 環匯第一次response的資料 JsonException." + e);
												e.printStackTrace();
												Message message = new Message();
												Bundle bundle = new Bundle();
												bundle.putBoolean("jsonNotSuccess", true);
												message.setData(bundle);
												PaymentStatusChangeDialog.sendMessage(message);
											} catch (Exception e) {
                                                logger.warn("SSD DownloadCreditPayment 環匯第一次response的資料 Exception." + e);
												e.printStackTrace();
												Message message = new Message();
												Bundle bundle = new Bundle();
												bundle.putBoolean("jsonNotSuccess", true);
												message.setData(bundle);
												PaymentStatusChangeDialog.sendMessage(message);
                                            } finally {
												// Runs after whichever message was sent, so the
												// progress dialog closes on success, failure and
												// exception alike.
												PaymentStatusDialog.dismiss();
											}
										};
									}.start();
								}
							});
					dialog.setNegativeButton(getString(R.string.payment_message18), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.show();
				} else {
					Toast.makeText(DownloadCreditPayment.this, getString(R.string.make_sure_the_data_again), Toast.LENGTH_SHORT)
							.show();
					return;
				}
			}

			/**
			 * 電匯第一次response為交易失敗, 電匯第2次 失敗警報
			 */
			private void callBenny2SayFail(String txIdSstring, String statusString) {
				// Sends the first reply's txId and status to the result URL by GET, since that URL
				// never equals paymentUrl. The second reply is only logged, and the outcome is
				// always paymentStatusNotSuccess whatever it says.
				timetag = "Fail";
				Log.d("SSD", "Download鐶匯交易失敗做第二次response開始做確認....ProductId" +productId);
                logger.info("SSD Download鐶匯交易失敗做第二次response開始做確認....ProductId" +productId);
                // With productId "P1", txId "T9" and status "Fail", the path after the fixed
                // prefix ends in /payment/P1/T9/result/Fail.
                statusAndtxIdjson = getPaymentFromUrl(CommonUtilities.PAYMENT_URL + "/webService/lanbemex/ssd/null/payment/" + productId + "/" + txIdSstring
										+ "/result/" + statusString, DownloadCreditPayment.this);
                Log.d("SSD", "Download鐶匯交易失敗做第二次.收到的response." + statusAndtxIdjson);
                logger.info("SSD Download鐶匯交易失敗做第二次.收到的response." + statusAndtxIdjson);
                Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putBoolean("paymentStatusNotSuccess", true);
				message.setData(bundle);
				PaymentStatusChangeDialog.sendMessage(message);

			}

			/**
			 * 電匯第一次response為交易成功, 電匯第2次確認
			 * 
			 * @param txIdSstring
			 *            電匯url 資料交易id
			 * @param statusString
			 */
			private void callBenny2(String txIdSstring, String statusString) {
				// Confirms a first-step Success, and here the second reply decides the outcome:
				// status Success gives paymentStatusIsSuccess, and any other status gives
				// paymentStatusNotSuccess.
				timetag = "Success";
				Log.d("SSD", "Download鐶匯交易第二次response開始做確認." + CommonUtilities.PAYMENT_URL+ "/webService/lanbemex/ssd/null/payment/" + productId + "/" + txIdSstring
						+ "/result/" + statusString);
                logger.info("SSD Download鐶匯交易第二次response開始做確認." + CommonUtilities.PAYMENT_URL+ "/webService/lanbemex/ssd/null/payment/" + productId + "/" + txIdSstring
                        + "/result/" + statusString);
                // 電匯第二次
				statusAndtxIdjson = getPaymentFromUrl(CommonUtilities.PAYMENT_URL + "/webService/lanbemex/ssd/null/payment/" + productId + "/" + txIdSstring
						+ "/result/" + statusString, DownloadCreditPayment.this);
				Log.d("SSD", "Download鐶匯交易第二次response收到的response .." + statusAndtxIdjson);
                logger.info("SSD Download鐶匯交易第二次response收到的response .." + statusAndtxIdjson);
                // A fallback or status-less reply throws JSONException and counts as a failed
                // payment. A null reply throws NullPointerException, which the generic branch
                // reports as jsonNotSuccess.
                try {
					// 判斷為交易成功
					if (statusAndtxIdjson.getString("status").equals("Success")) {
						logger.info("SSD Download鐶匯交易成功");
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putBoolean("paymentStatusIsSuccess", true);
						message.setData(bundle);
						PaymentStatusChangeDialog.sendMessage(message);
					} else {
                        logger.info("SSD Download鐶匯交易失敗");
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putBoolean("paymentStatusNotSuccess", true);
						message.setData(bundle);
						PaymentStatusChangeDialog.sendMessage(message);
					}
				} catch (JSONException e) {
                    logger.warn("SSD Download鐶匯交易失敗 jsonException: " + e);
					e.printStackTrace();
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putBoolean("paymentStatusNotSuccess", true);
					message.setData(bundle);
					PaymentStatusChangeDialog.sendMessage(message);
				} catch (Exception e) {
                    logger.warn("SSD Download鐶匯交易失敗 Exception: " + e);
					e.printStackTrace();
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putBoolean("jsonNotSuccess", true);
					message.setData(bundle);
					PaymentStatusChangeDialog.sendMessage(message);
				}

			}
		});
	}

	/**
	 * Builds a fresh client for each call, sends one request and returns the parsed JSON body.
	 * Non-200 answers and every caught exception are replaced by a fixed error JSON without a
	 * status key, and null comes back only when the text cannot be parsed as a JSON object.
	 */
	public JSONObject getPaymentFromUrl(String url, Context context) {
		HttpClient httpclient = null;
		BufferedReader reader;
		InputStream inputStream;
        String jsonPaymen;
		JSONObject jObjPaymen = null;
		try {
			Log.d("SSD", "執行下載httpclientgetPaymentFromUrl");
			HttpParams httpParameters = new BasicHttpParams();
			// Connection pool limits and timeouts all come from CommonUtilities; a connect or
			// socket timeout surfaces as the exceptions caught below and yields the error JSON.
			ConnManagerParams.setMaxTotalConnections(httpParameters, CommonUtilities.MAX_TOTAL_CONNECTIONS);
			ConnManagerParams.setTimeout(httpParameters, CommonUtilities.WAIT_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(httpParameters, CommonUtilities.timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, CommonUtilities.timeoutSocket);
			
			ConnPerRouteBean connPerRoute = new ConnPerRouteBean(CommonUtilities.MAX_ROUTE_CONNECTIONS);
			ConnManagerParams.setMaxConnectionsPerRoute(httpParameters, connPerRoute);

			httpclient = ConnectionManager.getNewHttpClient(httpParameters);

			//request method is get, but the pay request's card data go in a POST form body, not in the URL
			HttpRequestBase request = new HttpGet(url);
			// Only a url exactly equal to paymentUrl becomes a POST; the result URLs built by the
			// second-step methods never match, so they stay GET with no body.
			if (url.equals(paymentUrl)) {
				HttpPost post = new HttpPost(url);
				post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("a", "f" + encodeParam))));
				request = post;
			}

			/**
			 * 添加httpheader
			 */
			request.addHeader("User-Agent", "Android");
			/**
			 * 添加 cookie
			 * */
			((DefaultHttpClient) httpclient).setCookieStore(LoginActivity.mCookie);
			HttpResponse response = httpclient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			Log.d("SSD", "SSD 執行下載httpclient...statusCode" + statusCode);
            logger.info("SSD 執行下載httpclient...statusCode" + statusCode);
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity httpEntity = response.getEntity();
				// 取得回應的inputStream
				inputStream = httpEntity.getContent();
				// 取得編碼utf-8
				reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				inputStream.close();
				Log.d("SSD", "取得下載門號的原始json" + sb);
				jsonPaymen = sb.toString();
			} else {
				Log.d("SSD", "SSD 執行下載httpclient...statusCode" + statusCode);
				// The same error text is used for every failure, so callers cannot tell a non-200
				// status from a timeout or an IO error.
				jsonPaymen = "{\"objects\":[{\"error\":\"timeout\"}]}";
			}
		} catch (ConnectTimeoutException e) {
			Log.d("SSD", "SSD ConnectTimeEX " + e);
            logger.info("SSD ConnectTimeEX:" + e);
			jsonPaymen = "{\"objects\":[{\"error\":\"timeout\"}]}";
		} catch (SocketTimeoutException e) {
			Log.d("SSD", "SSD SocketTimeoutEx respon" + e);
            logger.info("SSD SocketTimeoutEx respon:" + e);
			e.printStackTrace();
			jsonPaymen = "{\"objects\":[{\"error\":\"timeout\"}]}";
			Log.d("SSD", "SSD SocketTimeoutEx respon timetag.." + timetag);
            logger.info("SSD SocketTimeoutEx respon timeoutTag:Timeout");
        } catch (IOException e) {
			e.printStackTrace();
			Log.d("SSD", "SSD IOEX");
            logger.info("SSD IOException:" + e);
			jsonPaymen = "{\"objects\":[{\"error\":\"timeout\"}]}";
		} catch (Exception e) {
			Log.d("SSD", "SSD EX");
            logger.info("SSD EX:" + e);
			jsonPaymen = "{\"objects\":[{\"error\":\"timeout\"}]}";
		} finally {
			// Shutting down the connection manager in finally releases this call's connections on
			// every path, after the body has already been read.
			if (httpclient != null) httpclient.getConnectionManager().shutdown();
		}
		// A body that is not a JSON object, such as an HTML page returned with status 200, makes
		// parsing fail and the method return null.
		try {
			jObjPaymen = new JSONObject(jsonPaymen);
		} catch (JSONException er) {
			er.printStackTrace();
		}
		return jObjPaymen;
	}

	/**
	 * 主執行緒與子執行緒通訊, 副執行緒需要開啟dialog
	 */
	private boolean isDataNull = false;
	/**
	 * Each message overwrites all four flags, and a key missing from the bundle reads as false, so
	 * no flag carries over from an earlier message.
	 */
	private boolean paymentStatusNotSuccess = false;
	private boolean jsonNotSuccess = false;
	private boolean paymentStatusIsSuccess = false;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and runOnUiThread
	 * runs its Runnable at once. Flags are tested in order isDataNull, paymentStatusNotSuccess,
	 * jsonNotSuccess, paymentStatusIsSuccess; the first three show the same error alert and only
	 * the last shows the success alert.
	 */
	Handler PaymentStatusChangeDialog = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isDataNull = msg.getData().getBoolean("isDataNull");
            paymentStatusNotSuccess = msg.getData().getBoolean("paymentStatusNotSuccess");
            jsonNotSuccess = msg.getData().getBoolean("jsonNotSuccess");
            paymentStatusIsSuccess = msg.getData().getBoolean("paymentStatusIsSuccess");
            if (isDataNull) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alert.showAlertDialogForPaymentError(DownloadCreditPayment.this, getString(R.string.payment_no_success),
								getString(R.string.payment_no_success_msg), false);
					}
				});
			} else if (paymentStatusNotSuccess) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alert.showAlertDialogForPaymentError(DownloadCreditPayment.this, getString(R.string.payment_no_success),
								getString(R.string.payment_no_success_msg), false);
					}
				});

			} else if (jsonNotSuccess) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alert.showAlertDialogForPaymentError(DownloadCreditPayment.this, getString(R.string.payment_no_success),
								getString(R.string.payment_no_success_msg), false);
					}
				});
			} else if (paymentStatusIsSuccess) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alert.showAlertDialogForPayment(DownloadCreditPayment.this, getString(R.string.payment_success),
								getString(R.string.payment_success_msg), false);
					}
				});
            }
        }

    };
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

}
