/*
 * Lets the user pick how to pay for a download or a top-up, chosen by the "ACTIVITY_TYPE" extra,
 * where "d" means download. The Visa, Mastercard and JCB buttons copy the intent extras and the
 * card type into DownloadCreditPayment or TopUpCreditPayment and close this screen. The UnionPay
 * button asks the payment server for a transaction number (tn) and passes it through mHandler to
 * handleMessage, which starts the UnionPay plugin. The plugin's answer arrives in
 * onActivityResult, which confirms it with the server through getPaymentFromUrl. Every outcome is
 * posted to UPMPHandler as a Bundle flag that picks the dialog, and tn, myProductId, myMsisdn and
 * timetag carry state from the tn request to the confirmation, so that request must come first.
 */
package com.lanrovio.slimduet;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanrovio.slimduet.helper.AlertDialogManager;
import com.lanrovio.slimduet.helper.CheckLang;
import com.lanrovio.slimduet.util.CommonUtilities;
import com.lanrovio.slimduet.util.ConnectionManager;
import com.lanrovio.slimduet.util.SelectNewPhoneJSONParser;
import com.lanrovio.slimduet.util.UtilsTool;
import com.logentries.android.AndroidLogger;
import com.unionpay.UPPayAssistEx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectPaymentFunction extends Activity implements Handler.Callback,Runnable{

	
	/**
	 * Only a log tag for the UnionPay steps; the other logs in this class use "SSD".
	 */
	public static final String LOG_TAG = "PayDemo";
	
	/**
	 * Compared with the value UPPayAssistEx.startPay returns in doStartUnionPayPlugin; any value
	 * other than these two starts no install dialog.
	 */
	public static final int PLUGIN_NOT_INSTALLED = -1;
	public static final int PLUGIN_VALID = 0;
	public static final int PLUGIN_NEED_UPGRADE = 2;
	private String language;

	AlertDialogManager alert = new AlertDialogManager();
	/**
	 * The four flags below are overwritten from the Bundle of every UPMPHandler message, so a
	 * missing key resets a flag to false, and UPMPHandler checks them in a fixed order.
	 */
	private boolean ExError = false;
	private boolean paymentStatusNotSuccess = false;
	private boolean jsonNotSuccess = false;
	private boolean paymentStatusIsSuccess = false;
	ProgressDialog PaymentStatusDialog;  //跑下載轉圈圈
	private ProgressDialog getDoidDialog;
	/**
	 * Set by the confirmation step before its GET request; getPaymentFromUrl reads it only when
	 * the socket times out, to decide between an error reply and a made-up success reply.
	 */
	String timetag = "Fail"; //預設是Fail
	private ImageButton backMainButton;
	private Button  upmpButton,bennyServerVisaButton,bennyServerMasterButton,bennyServerJCBButton;
    /**
     * myProductId and myMsisdn are saved when the tn is requested and reused to build the
     * confirmation URL after the plugin returns; encodeParam holds the Base64 query value of the
     * last tn request.
     */
    private String myProductId, myMsisdn, encodeParam;
    private JSONObject  statusAndtxIdjson;
    private AndroidLogger logger;

    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.select_payment_function);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ExitApplication.addActivity(this);
		this.language = CheckLang.lang();	
		bennyServerVisaButton = (Button) findViewById(R.id.benny_server_v);
		bennyServerMasterButton = (Button) findViewById(R.id.benny_server_m);
		bennyServerJCBButton = (Button) findViewById(R.id.benny_server_j);
        upmpButton = (Button) findViewById(R.id.upmp);
        
        TextView rmb = (TextView) findViewById(R.id.textViewRmb3);
        TextView usd = (TextView) findViewById(R.id.textViewUsa4);   
		// getExtras() must not be null here, so the caller has to start this activity with extras;
		// the price strings are shown exactly as given.
		rmb.setText(getIntent().getExtras().getString("TAG_RMB_PRICE"));
		usd.setText(getIntent().getExtras().getString("Text_USD_PRICE"));


		logger = CommonUtilities.logger(getApplicationContext());
		logger.info("SSD  SelectPaymentFunction onCreate ");
        
        mContext = this;
        backMainButton = (ImageButton) findViewById(R.id.backMain);
        backMainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });

        // Built on the main thread with this activity as its Callback, so a tn posted from the
        // worker thread is handled by handleMessage(Message) on the main thread, where the plugin
        // can be started.
        mHandler = new Handler(this);  
                  
        // 信用卡付款
        bennyServerVisaButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
				// Rapid repeat taps are filtered out before the progress dialog opens and a thread
				// is started.
				if (!UtilsTool.isFastDoubleClick()) {	//無限次點擊按鈕保護機制
					bennyServerVisaButton.setClickable(false);
					getDoidDialog = ProgressDialog.show(SelectPaymentFunction.this,
							getString(R.string.please_wait),
							getString(R.string.reading), true);
					bennyServerVisaButton.setClickable(true);	
					// The extras check and the activity switch run on a separate thread; any
					// exception, such as a NullPointerException from a missing "ACTIVITY_TYPE"
					// extra, becomes an is404Error message, so UPMPHandler shows the system-busy
					// alert.
					new Thread() {
						public void run() {
							try {

	                    		if (getIntent().getExtras().getString("ACTIVITY_TYPE").equals("d")){ 
									logger.info("SSD  SelectPaymentFunction 點選visa download");
	                    			getDownloadId(language,"Visa");
	                    		}else{
	                    			logger.info("SSD  SelectPaymentFunction 點選visa topup");
	                    			getTopUpId(language,"Visa");
	                    		}
							} catch (Exception e) {
								logger.warn("SSD  SelectPaymentFunction 點選visa exception: "+e);
								Message message = new Message();
									Bundle bundle = new Bundle();
									bundle.putBoolean("is404Error", true);
									message.setData(bundle);
									UPMPHandler.sendMessage(message);
								e.printStackTrace();
							} finally {		
								// Runs on both the success path and the exception path, so the
								// progress dialog closes whether or not the next screen was
								// started.
								getDoidDialog.dismiss();
							}

						}
					}.start();	
					
								
				}
			}
        	
        });
        
        // Same flow as the Visa button, with "Mastercard" as the card type.
        bennyServerMasterButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
				if (!UtilsTool.isFastDoubleClick()) {
					bennyServerMasterButton.setClickable(false);
					getDoidDialog = ProgressDialog.show(SelectPaymentFunction.this,
							getString(R.string.please_wait),
							getString(R.string.reading), true);
					bennyServerMasterButton.setClickable(true);		
					new Thread(){
					    public void run() {
					        try {
					        	
                        		if (getIntent().getExtras().getString("ACTIVITY_TYPE").equals("d")){ 
                        			logger.info("SSD  SelectPaymentFunction 點選master download");
                        			getDownloadId(language,"Mastercard");
                        		}else{
                        			logger.info("SSD  SelectPaymentFunction 點選master topup");
                        			getTopUpId(language,"Mastercard");
                        		}	
					        	
					            
					        } catch (Exception e){
					        	logger.warn("SSD  SelectPaymentFunction 點選master"+"excrption: "+e);
								Message message = new Message();
									Bundle bundle = new Bundle();
									bundle.putBoolean("is404Error", true);
									message.setData(bundle);
									UPMPHandler.sendMessage(message);					        	
					            e.printStackTrace();
					        }finally{		
					        	getDoidDialog.dismiss();
							}
             

					    }
					}.start();		
								
				}
			
			}
        	
        });
        
        // Same flow as the Visa button, with "JCB" as the card type; its exception is logged at
        // info level instead of warn.
        bennyServerJCBButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				if (!UtilsTool.isFastDoubleClick()) {
					bennyServerJCBButton.setClickable(false);
					getDoidDialog = ProgressDialog.show(SelectPaymentFunction.this,
							getString(R.string.please_wait),
							getString(R.string.reading), true);
					bennyServerJCBButton.setClickable(true);		
					new Thread(){
					    public void run() {
					        try {
	                    		if (getIntent().getExtras().getString("ACTIVITY_TYPE").equals("d")){
									logger.info("SSD  SelectPaymentFunction 點選 jcb download");
	                    			getDownloadId(language, "JCB");
	                    			
	                    		}else{
									logger.info("SSD  SelectPaymentFunction 點選 jcb topup");
	                    			getTopUpId(language, "JCB");
	                    		}

					        } catch (Exception e){
								logger.info("SSD  SelectPaymentFunction 點選 jcb exception: "+ e);
								Message message = new Message();
									Bundle bundle = new Bundle();
									bundle.putBoolean("is404Error", true);
									message.setData(bundle);
									UPMPHandler.sendMessage(message);
					            e.printStackTrace();
					        }finally{		
					        	getDoidDialog.dismiss();
							}
             

					    }
					}.start();		
								
				}
			
			}
        	
        });
        
        //銀聯
        upmpButton.setTag(Integer.valueOf(0));
        // The tag 0 set above is read back into mGoodsIdx by mClickListener.
        upmpButton.setClickable(true); //允許
        upmpButton.setOnClickListener(mClickListener);
        //銀聯
        
    }

	
    /*
     * 	信用卡取得downloadID
     */
	private void getDownloadId(String language, String cardType) throws JSONException {
		// Forwards language, product id, USD price and card type to DownloadCreditPayment;
		// finishing right after startActivity removes this screen from the back stack.
		Intent intent = new Intent(getApplicationContext(),
				DownloadCreditPayment.class);
		Bundle bundle = new Bundle();// 建構Bundle物件存入參數值
		bundle.putString("TAG_LANGUAGE", language);
		bundle.putString("TAG_PRODUCT_ID", getIntent().getExtras()
				.getString("TAG_PRODUCT_ID"));
		bundle.putString("Text_USD_PRICE", getIntent().getExtras()
				.getString("Text_USD_PRICE"));
		bundle.putString("Text_Card_type", cardType);
		intent.putExtras(bundle);
		Log.d("SSD", "SSD SelectPaymentF 環匯下載 資料準備." + bundle.toString());
		logger.info("SSD  SelectPaymentFunction 環匯下載 資料準備: "+ bundle.toString());
		startActivity(intent);
		this.finish();
	}

	/**
	 * For top-ups the product id is replaced by the top-up id and the phone number (TAG_MSISDN);
	 * the other keys match getDownloadId.
	 */
	private void getTopUpId(String language, String cardType) throws JSONException {
		Intent intent = new Intent(getApplicationContext(),
				TopUpCreditPayment.class);
		Bundle bundle = new Bundle();// 建構Bundle物件存入參數值
		bundle.putString("TAG_LANGUAGE", language);
		bundle.putString("TAG_TOPUP_ID", getIntent().getExtras().getString(
				"TAG_TOPUP_ID"));
		bundle.putString("TAG_MSISDN", getIntent().getExtras().getString(
				"TAG_MSISDN"));
		bundle.putString("Text_USD_PRICE", getIntent().getExtras()
				.getString("Text_USD_PRICE"));
		bundle.putString("Text_Card_type", cardType);
		intent.putExtras(bundle);
		Log.d("SSD", "SSD SelectPaymentF 環匯充值 資料準備." + bundle.toString());
		logger.info("SSD  SelectPaymentFunction 環匯充值 資料準備: "+ bundle.toString());
		startActivity(intent);
		this.finish();
	}
	

	
    /*
     * 	銀聯取DownloadId
     */
	private void getDownloadIdUPMP() throws JSONException {
		Log.d("TAG","SSD 銀聯------下載"+ getIntent().getExtras().getString("TAG_PRODUCT_ID"));
		logger.info("SSD  SelectPaymentFunction 銀聯下載 資料準備: "
				+ getIntent().getExtras().getString("TAG_PRODUCT_ID"));
		// Downloads have no phone number, so the four-letter string "null" is sent as msisdn; it
		// is also saved in myMsisdn and appears in the confirmation URL.
		httpPostPaymentDataUPMP("Download",getIntent().getExtras().getString("TAG_PRODUCT_ID"), "null");
		
	}

    /*
     * 	銀聯取TopupId
     */ 
	private void getTopUpIdUPMP() throws JSONException {
		Log.d("TAG", "SSD銀聯------儲值"+ getIntent().getExtras().getString("TAG_TOPUP_ID"));
		logger.info("SSD  SelectPaymentFunction 銀聯充值 資料準備: "
				+ getIntent().getExtras().getString("TAG_TOPUP_ID"));
		httpPostPaymentDataUPMP("Topup",getIntent().getExtras().getString(
				"TAG_TOPUP_ID"), getIntent().getExtras().getString(
						"TAG_MSISDN"));
		
	}   
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void httpPostPaymentDataUPMP(final String function,final String productId,final String msisdn) {
		Log.d("SSD", "SSD 通知Marlo 要連銀聯...");
		
		// StrictMode.ThreadPolicy exists only from API 9 (Gingerbread), which explains both the
		// SDK_INT > 8 check and the TargetApi annotation. This method is reached from the button's
		// click handler on the main thread, so the policy applies to that thread.
		if (android.os.Build.VERSION.SDK_INT > 8) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}		
		
		// Saved before the worker thread starts, because the confirmation step in onActivityResult
		// builds its URL from these fields.
		this.myProductId = productId;
		this.myMsisdn = msisdn;
		this.PaymentStatusDialog = ProgressDialog.show(this, 
                                                    getString(R.string.please_wait),
                                                    getString(R.string.connection), 
                                                    true);
		new Thread() {
			public void run() {				
				
				  // Making HTTP request
				  try {

			            JSONObject param = new JSONObject();
                        // Uses the static id from LoginActivity when it is set; otherwise it falls
                        // back to the stored "LoginSubscriberId", and an empty string is sent when
                        // nothing was stored.
                        if ( LoginActivity.subscriberId != null ){
                        	param.put("subscriberId", LoginActivity.subscriberId);
                        }else{
    						SharedPreferences preferences = getSharedPreferences("UserAndSubsciberID",Activity.MODE_PRIVATE);
    						param.put("subscriberId", preferences.getString("LoginSubscriberId", ""));
                        }		
                        // The amount is the RMB price string from the extras, unchanged, with
                        // currency fixed to CNY and card fixed to UPMP.
                        param.put("transactionAmount", getIntent().getExtras().getString("TAG_RMB_PRICE"));
                        param.put("transactionType", function);
				        param.put("card", "UPMP");
				        param.put("currency", "CNY");
                        param.put("productId", productId);
                        param.put("msisdn", msisdn);
                      	        
                     //先post請求中國資料
                      	String paymentURL = CommonUtilities.PAYMENT_URL + "/webService/lanbemex/ssd/payment/pay";
				        String paymentParam = new String(param.toString());
				        // Encode
				        encodeParam = new String(Base64.encode(paymentParam.getBytes(), Base64.NO_WRAP));
				        
				        Log.d("SSD", "UPMPpaymentURL..." + paymentURL+ "?a=f" + encodeParam);
				        
                        SelectNewPhoneJSONParser jParser = new SelectNewPhoneJSONParser(getApplicationContext());
                        // The query is built as "a=f" followed directly by the Base64 text, with
                        // no separator between "f" and the encoded data.
                        JSONObject json = jParser.getJSONFromUrl(paymentURL+"?a="+"f"+encodeParam,SelectPaymentFunction.this);
                        
				        Log.d("SSD", "UPMPMarlo的json的TN..." + json);
						logger.info("SSD  SelectPaymentFunction 銀聯 server UPMPMarlo的json的TN..." + json);
                        logger.info("SSD  SelectPaymentFunction 銀聯 server 回的status: " + json);
                        // On "Success" the tn is stored in the field and also sent as msg.obj;
                        // handleMessage assigns tn again from the message, so both paths carry the
                        // same value.
                        if( json.getString("status").equals("Success")) {
                         tn = json.getString("tn");
                          // 發送消息
                          Message msg = mHandler.obtainMessage();
                          msg.obj = tn;
                          mHandler.sendMessage(msg);

                        }else{
        				// Any status other than "Success" is shown as the system-busy alert, the
        				// same as an exception.
        				logger.info("SSD  SelectPaymentFunction 銀聯 server 回的status not Success");

						Message message = new Message();
							Bundle bundle = new Bundle();
							bundle.putBoolean("is404Error", true);
							message.setData(bundle);
							UPMPHandler.sendMessage(message);
                        } 
				    
				  } catch (JSONException e) {
                		logger.warn("SSD  SelectPaymentFunction 銀聯 server 回的status jsonException:" + e);

                		Message message = new Message();
    						Bundle bundle = new Bundle();
    						bundle.putBoolean("is404Error", true);
    						message.setData(bundle);
    						UPMPHandler.sendMessage(message);
                        e.printStackTrace();
				  } finally{		
					 // Closes the "connecting" dialog whether or not a tn was received.
					 PaymentStatusDialog.dismiss();
				  }
				
				}
					
							
			}.start();				
	
	}
	
	/**
	 * Builds a dialog the user cannot dismiss with the back key; its only button opens
	 * SelectHistoricalOrNew with fixed extras and finishes this screen, so every payment outcome
	 * leaves through this dialog.
	 */
	protected void callDialogPaymentFunction(String title,int icon,String bodytext) {
		final AlertDialog paymentDialog = new AlertDialog.Builder(
				SelectPaymentFunction.this).create();
		paymentDialog.setTitle(title);
		paymentDialog.setMessage(bodytext);
		paymentDialog.setInverseBackgroundForced(true);
		paymentDialog.setCancelable(false);
		paymentDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.goto_main_page),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
                        Intent it = new Intent();
                        it.setClass(SelectPaymentFunction.this, SelectHistoricalOrNew.class);
                        Bundle bundleLegal = new Bundle();
                        bundleLegal.putString("User_Name", "1234");
                        bundleLegal.putString("User_Passwords", "1234");
                        bundleLegal.putString("User_Status", "true");
                        bundleLegal.putString("download_ok", "0");
                        it.putExtras(bundleLegal);
                        SelectPaymentFunction.this.startActivity(it);
						SelectPaymentFunction.this.finish();      
					}
				});
		paymentDialog.show();
	}
	
	//第一次startPay結束 后 在此接收第一次交易回傳並秀對話盒
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {  	
    	// A null result Intent returns with no dialog and no server call.
    	if (data == null) {
    		return;
    	}   	
	    // "pay_result" is compared without regard to case. "success" and "fail" both go to the
	    // server for confirmation with the stored tn, "cancel" shows a dialog without any request,
	    // and any other value does nothing.
	    String str = data.getExtras().getString("pay_result");   
        Log.d(LOG_TAG,"str"+str);
        logger.info("SSD  SelectPaymentFunction 銀聯回的結果: "+str);

	    if( str.equalsIgnoreCase("success") ) {
	    	// onActivityResult runs on the main thread, so the confirmation request blocks it
	    	// until getPaymentFromUrl returns or times out.
	    	callBenny2(tn , "Success");  //先向server確認
	    }else if( str.equalsIgnoreCase("fail")) {
	    	callBenny2(tn , "Fail");
	    }else if( str.equalsIgnoreCase("cancel")) {
	    	callDialogPaymentFunction(getString(R.string.remind),R.drawable.success,getString(R.string.cancel_success));
	    } 
  }

	/**
	 * The Runnable body called by mClickListener picks the download or top-up request. An
	 * exception thrown before the request thread starts, such as a missing extra, becomes the
	 * system-busy alert.
	 */
	public void run() {
		try {
			//判斷是下載還是儲值
    		if (getIntent().getExtras().getString("ACTIVITY_TYPE").equals("d")){
    			logger.info("SSD  SelectPaymentFunction 點選銀聯下載");
    			getDownloadIdUPMP();
    		}else{
    			logger.info("SSD  SelectPaymentFunction 點選充值下載");
    			getTopUpIdUPMP();
    		}		
    		
		} catch (Exception e) {
			logger.info("SSD  SelectPaymentFunction 點選銀聯下 exception: " + e);
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putBoolean("is404Error", true);
			message.setData(bundle);
			UPMPHandler.sendMessage(message);
			
			e.printStackTrace();
		} 
	
	}
    /**
     * Written by the tn request thread and again by handleMessage; onActivityResult reads it for
     * the confirmation URL.
     */
    private String tn = null;
	
	/**
	 * Created when the activity object is built on the main thread, so its messages are handled
	 * there and each runOnUiThread call runs its Runnable at once. The checks go in this order:
	 * error, not-success, JSON failure, success. A message with none of these flags set shows
	 * nothing.
	 */
	Handler UPMPHandler = new Handler(){
		
	      @Override  
	      public void handleMessage(Message msg) { 
				ExError = msg.getData().getBoolean("is404Error");
				paymentStatusNotSuccess = msg.getData().getBoolean("paymentStatusNotSuccess");
				jsonNotSuccess  = msg.getData().getBoolean("jsonNotSuccess");
				paymentStatusIsSuccess = msg.getData().getBoolean("paymentStatusIsSuccess");
					
				
			if(ExError) {
				runOnUiThread(new Runnable() {
					public void run() {
						alert.showAlertDialogUPMPError(getResources().getDrawable(
								R.drawable.login_error_icon), SelectPaymentFunction.this, getString(R.string.remind),
								getString(R.string.remindsystembusy), false);
					}
				});
			} else if(paymentStatusNotSuccess) {				
				runOnUiThread(new Runnable() {
					public void run() {
						callDialogPaymentFunction(getString(R.string.payment_no_success),R.drawable.fail,getString(R.string.payment_no_success_msg));
					}
				});
				
			}
			else if(jsonNotSuccess) {				
				runOnUiThread(new Runnable() {
					public void run() {
						callDialogPaymentFunction(getString(R.string.payment_no_success),R.drawable.fail,getString(R.string.payment_no_success_msg));
					}
				});
			}
			else if(paymentStatusIsSuccess) {
				runOnUiThread(new Runnable() {
					public void run() {
						
						// The same success title is used for both cases; only the message text
						// differs between download and top-up.
						if( getIntent().getExtras().getString("ACTIVITY_TYPE")
		    	    			.equals("d") ) {
				    			callDialogPaymentFunction(getString(R.string.payment_success),R.drawable.success,getString(R.string.payment_success_msg));
		    	    	}else{
		    	    			callDialogPaymentFunction(getString(R.string.payment_success),R.drawable.success,getString(R.string.payment_success_topup_msg));
		    	    	}
					}
				});

			}      
	     }
	};
		
   
/**
 * Callback for mHandler. Returning false after starting the plugin passes the message on to
 * Handler's own handleMessage, which mHandler does not override; a null tn returns true without
 * starting anything.
 */
public boolean handleMessage(Message msg) {
	
	tn = (String) msg.obj;
	
	// mLoadingDialog is created in mClickListener before any tn request, so it is not null by the
	// time a tn message arrives; the isShowing check covers the case where the click handler has
	// already closed it.
	if (this.mLoadingDialog.isShowing()) {
			//取卡资讯完成,则关闭LoadingDialog
			this.mLoadingDialog.dismiss();
	}
	Log.d("tn Test", "TnTEST..." + tn);
	
	
 	if (tn != null) {
		
		doStartUnionPayPlugin(this, tn, mMode);            // pay
		
  		Log.d(LOG_TAG,"tn..mMode"+tn+"..."+mMode);
        logger.info("SSD  SelectPaymentFunction 銀連環境mMode: "+mMode);
		return false;
	
	}
 	
	return true;
  }

/**
 * Only logs and returns 0; it does not start the plugin.
 */
int startpay(Activity act, String tn,
		int serverIdentifier) {

		Log.e(LOG_TAG, "startpay");
		
		return 0; 

	}

/**
* 和交易异步的启动插件
* @param selectPaymentFunction  调用者Activity
* @param tn   交易流水号
* @param mMode  启动环境 mode=00  表示启动银联正式环境
*/
private void doStartUnionPayPlugin(SelectPaymentFunction selectPaymentFunction, final String tn , final String mMode) {
		// Kept in the field so the install button's listener below can reset it to PLUGIN_VALID.
		ret = UPPayAssistEx.startPay(this, null, null, tn ,mMode);
		Log.e(LOG_TAG, "ret..." + ret);
		Log.e(LOG_TAG, "doStartUnionPayPlugin tn..." + tn);

		// A missing plugin or one that needs an upgrade opens a choice dialog; for any other
		// return value the plugin is taken to have started, and its result arrives in
		// onActivityResult.
		if (ret == PLUGIN_NEED_UPGRADE
				|| ret == PLUGIN_NOT_INSTALLED) {
			// 需要重新安装控件
			Log.e(LOG_TAG, " plugin not found or need upgrade!!!");
			logger.info("SSD  SelectPaymentFunction 銀聯控件找不到或需要安裝!!!");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.remind);
			builder.setMessage(getString(R.string.upmpplugin));
			
			builder.setNegativeButton(getString(R.string.legal_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
								
							dialog.dismiss();
							logger.info("SSD  SelectPaymentFunction 銀聯控件需要安裝並點選確認");

							// After the install request, startPay is called again at once through
							// doStartUnionPayPlugin3, whose return value is not checked, so no
							// second install prompt appears.
							UPPayAssistEx.installUPPayPlugin(SelectPaymentFunction.this);    //put out alarm then install
							ret = PLUGIN_VALID;
							
							doStartUnionPayPlugin3(SelectPaymentFunction.this, tn , mMode);
							
						}
					});
			
			builder.setPositiveButton(getString(R.string.login_reback_btn),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							logger.info("SSD  SelectPaymentFunction 銀聯控件需要安裝卻點選取消");

							// Declining the install only makes the UnionPay button clickable
							// again; the tn already received is kept in the field but not used.
							upmpButton.setClickable(true);	//允許
							dialog.dismiss();								
						}
					});
			builder.create().show();
		} 
	}
	
		/**
		 * Calls startPay once and discards its return value; used only after the install request.
		 */
		private void doStartUnionPayPlugin3(SelectPaymentFunction selectPaymentFunction, final String tn , String mMode) {
			Log.e(LOG_TAG, "doStartUnionPayPlugin3 tn..." + tn);
			UPPayAssistEx.startPay(this, null, null, tn ,mMode);
		}

	/* UPMP UI */
	private int  ret	; // 啟動銀聯控件的回傳值
	/**
	 * Created in mClickListener and closed there after run() returns, or earlier in handleMessage
	 * if a tn has already been handled.
	 */
	private ProgressDialog mLoadingDialog = null;// 取得tn時顯示

	private int mGoodsIdx = 0; //商品下单索引

	private String mMode = "00";//00标示此程序和生产环境银联服务器交互
	
	private Handler mHandler = null;
	   
	private Context mContext =null;
	
	/**
	 * Runs on the main thread: it disables the button, shows the loading dialog, performs the tn
	 * request setup through run(), then closes the dialog and enables the button again.
	 */
	private View.OnClickListener mClickListener =new View.OnClickListener() {
		
		public void onClick(View v) {
			if (!UtilsTool.isFastDoubleClick()) {//無限次點擊按鈕保護機制
									
				upmpButton.setClickable(false);	//不允許
				Log.e(LOG_TAG, "upmp正在努力的获取tn中,请稍候" + v.getTag());
                mGoodsIdx = (Integer) v.getTag();
                
        		mLoadingDialog = ProgressDialog.show(SelectPaymentFunction.this, "", "upmp正在努力的获取tn中,请稍候", true);
                // Calling run() rather than start() runs this activity's run() on the main thread.
                // Only the HTTP call inside httpPostPaymentDataUPMP moves to another thread, so
                // the lines below run as soon as that thread has started, not when the tn arrives.
                new Thread(SelectPaymentFunction.this).run();        
            	mLoadingDialog.dismiss();
            	
            	upmpButton.setClickable(true); //允許
            	
			}
        	
        	
        }     
	};
	   
   /**
    * Sets timetag before the request so a socket timeout in getPaymentFromUrl knows which reply to
    * make up. The URL is PAYMENT_URL +
    * /webService/lanbemex/ssd/{myMsisdn}/payment/{myProductId}/{tn}/result/{status}; for example,
    * a download of product P1 with tn T9 that succeeded gives
    * .../ssd/null/payment/P1/T9/result/Success.
    */
   private void callBenny2(String tnSstring, String statusString){
		
		if( statusString.equals("Success") ) {	 
			timetag = "Success";
		}else {
			timetag = "Fail";
		}
		
		Log.d("SSD", "銀聯交易第二次response開始做確認."+
                CommonUtilities.PAYMENT_URL+ "/webService/lanbemex/ssd/"+"null"+"/payment/"+ myProductId + "/"+tnSstring+"/result/"+statusString);
		logger.info("SSD  SelectPaymentFunction 銀聯交易第二次response開始做確認." + 
				CommonUtilities.PAYMENT_URL+ "/webService/lanbemex/ssd/"+"null"+"/payment/"+ myProductId + "/"+tnSstring+"/result/"+statusString);

		statusAndtxIdjson = getPaymentFromUrl(CommonUtilities.PAYMENT_URL+ "/webService/lanbemex/ssd/"+myMsisdn+"/payment/"+ myProductId + "/"+tnSstring+"/result/"+statusString,this);
        Log.d("SSD", "銀聯交易第二次response收到 .."+statusAndtxIdjson);
		logger.info("SSD  SelectPaymentFunction 銀聯交易第二次response收到 .."+statusAndtxIdjson);

		
        try {
				// Both the server and the plugin must report Success. For example, if the plugin
				// returns "fail" and the server answers Success, the not-success dialog is shown.
				if ( statusAndtxIdjson.getString("status").equals("Success") && statusString.equals("Success")) {
					logger.info("SSD  SelectPaymentFunction 銀聯交易成功");
				      Message message = new Message();
				      Bundle bundle = new Bundle();
				      bundle.putBoolean("paymentStatusIsSuccess", true);
				      message.setData(bundle);
				      UPMPHandler.sendMessage(message);//向Handler传送消息, 顯示成功框
				      
				} else {
					logger.info("SSD  SelectPaymentFunction 銀聯交易失敗");
					
			      Message message = new Message();
			      Bundle bundle = new Bundle();
			      bundle.putBoolean("paymentStatusNotSuccess", true); 	//秀fail 
			      message.setData(bundle);
			      UPMPHandler.sendMessage(message);	//向Handler传送消息, 顯示失敗
				}
        } catch (JSONException e) {
        	logger.warn("SSD  SelectPaymentFunction 銀聯交易 jsonException: "+ e);
            e.printStackTrace();
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putBoolean("paymentStatusNotSuccess", true);
			message.setData(bundle);
			UPMPHandler.sendMessage(message);	//向Handler传送消息		
			
        }catch (Exception e) {
        	logger.warn("SSD  SelectPaymentFunction 銀聯交易 Exception: "+ e);
            e.printStackTrace(); 						
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putBoolean("jsonNotSuccess", true);
			message.setData(bundle);
			UPMPHandler.sendMessage(message);	//向Handler传送消息    
        }
	
   }
   
   
/**
 * Sends a GET request with the connection limits and timeouts from CommonUtilities and the cookies
 * in LoginActivity.mCookie. A 200 reply returns the parsed body. A non-200 status or any failure
 * returns a fixed error JSON, except that a socket timeout after a plugin success returns a
 * made-up success. It returns null only when the body cannot be parsed.
 */
public JSONObject getPaymentFromUrl(String url, Context context) {
	
  int statueCode = 0; //HTTP狀態碼 有可能異常 所以設值為0
  InputStream isPaymen = null; //json inputStream 宣告
  BufferedReader reader=null; //字汴流宣告
  String jsonPaymen = null;
  JSONObject jObjPaymen = null;
  
  // Making HTTP request
  try {	  
  	Log.d("SSD", "執行下載httpclientgetPaymentFromUrl");

	HttpParams httpParameters= new BasicHttpParams();
	ConnManagerParams.setMaxTotalConnections(httpParameters, CommonUtilities.MAX_TOTAL_CONNECTIONS); //控制最大連接數
	ConnManagerParams.setTimeout(httpParameters, CommonUtilities.WAIT_TIMEOUT); //用來從ConnectionManager管理的連接池中取出連接的一個超時時間 , 此參數設為230秒
    // Set the timeout in milliseconds until a connection is established.
    HttpConnectionParams.setConnectionTimeout(httpParameters, CommonUtilities.timeoutConnection);  //連接超時
	
    // Set the default socket timeout (SO_TIMEOUT) 
    // in milliseconds which is the timeout for waiting for data.
    HttpConnectionParams.setSoTimeout(httpParameters, CommonUtilities.timeoutSocket);
	    
	ConnPerRouteBean connPerRoute = new ConnPerRouteBean(CommonUtilities.MAX_ROUTE_CONNECTIONS);  //到同一地址的最大connection數量 
	ConnManagerParams.setMaxConnectionsPerRoute(httpParameters,connPerRoute);	

	// The cast to DefaultHttpClient below requires this helper to return that class; any other
	// class throws ClassCastException, which the last catch turns into the error JSON.
	HttpClient httpClient = ConnectionManager.getNewHttpClient(httpParameters);
	
	HttpGet httpGet= new HttpGet(url);

    // Add header to tag that this httpget is from Android
    httpGet.addHeader("User-Agent", "Android");
    ((DefaultHttpClient) httpClient).setCookieStore(LoginActivity.mCookie); //-----帶入cookie資訊
    HttpResponse httpResponse = httpClient.execute(httpGet);

	  statueCode = httpResponse.getStatusLine().getStatusCode();
  
  	if(statueCode == 200){
		HttpEntity httpEntity= httpResponse.getEntity();  //得到response主體
		
		isPaymen = httpEntity.getContent();  //得到response主體
		
		//把得到的訊息轉成字串
		reader= new BufferedReader(new InputStreamReader(isPaymen,"UTF-8"),8);
		
		StringBuilder sb = new StringBuilder();
		
		String line = null;
		// readLine drops line breaks, so each line is added back with "\n"; the trailing newline
		// does not affect JSON parsing.
		while(( line = reader.readLine())!= null ) {
			sb.append(line +"\n");		
		}
		isPaymen.close(); // 關閉InputStream
		Log.d("SSD","取得下載門號的原始json"+ sb); 
		jsonPaymen=sb.toString();
		
	  }else{
		Log.d("SSD","SSD 執行下載httpclient...statusCode" + statueCode);
		logger.info("SSD  SelectPaymentFunction  執行下載httpclient...statusCode" + statueCode);
		// A non-200 status gives the same error JSON as a timeout, with no "status" key, so the
		// caller treats it as a failed payment.
		jsonPaymen = "{\"objects\":[{\"error\":\"timeout\"}]}";
		
	}
  	
  }catch (ConnectTimeoutException  e ) {
		Log.d("SSD", "SSD ConnectTimeEX");
	    logger.info("SSD  SelectPaymentFunction connectTimeout:" + e);

        jsonPaymen = "{\"objects\":[{\"error\":\"timeout\"}]}";

 } catch (SocketTimeoutException e) {
		Log.d("SSD", "SSD SocketTimeoutEx");
	    logger.info("SSD  SelectPaymentFunction SocketTimeoutEx:" + e);

	    e.printStackTrace();
	    
	    // Example: the plugin reports success, so timetag is "Success"; if the confirmation then
	    // times out, the reply {"status":"Success","txId":""} passes both checks in the
	    // confirmation step and the success dialog appears. When timetag is "Fail", the error JSON
	    // leads to the not-success dialog.
	    if("Fail".equals(timetag)) {
	    	jsonPaymen = "{\"objects\":[{\"error\":\"timeout\"}]}";
	    } else {
	    	jsonPaymen = "{\"status\":\"Success\",\"txId\":\"\"}";   //給銀聯用的 , 為了第二段的作確認 , 用在第一次交易成功 , 第二次確認時timeout 此發生問題
	    }
	    
} catch (IOException e) {
	e.printStackTrace();	
	Log.d("SSD", "SSD IOEX");
    logger.info("SSD  SelectPaymentFunction IOEx:" + e);
	jsonPaymen = "{\"objects\":[{\"error\":\"timeout\"}]}";
} catch (Exception e) {
	Log.d("SSD", "SSD EX");
	jsonPaymen = "{\"objects\":[{\"error\":\"timeout\"}]}";
		   
}

  try {
	  // A body that is not valid JSON only prints a stack trace here, and the method then returns
	  // null.
	  jObjPaymen = new JSONObject(jsonPaymen);
  } catch (JSONException e) {
		e.printStackTrace();
  }

  return jObjPaymen;

}
   
}
