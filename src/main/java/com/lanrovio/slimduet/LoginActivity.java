/*
 * Runs the login screen. onCreate sets up crash reporting and logging, registers for push messages
 * through GCM with JPush as the fallback, builds the form, and then calls CheckAPPVersion.
 * CheckAPPVersion fetches the server's version on a worker thread. Worker threads in this class
 * never touch the UI directly: they post Bundles of boolean flags to loginHandler, which reacts on
 * the UI thread. If the version check reports no update, CheckAutoLogin may call LoginSSD.
 * LoginSSD posts the credentials and maps the reply's HTTP status to a flag. The handler then
 * opens SelectHistoricalOrNew or shows an alert.
 */
package com.lanrovio.slimduet;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.google.android.gcm.GCMRegistrar;
import com.lanrovio.slimduet.helper.AlertDialogManager;
import com.lanrovio.slimduet.helper.CheckBackKey;
import com.lanrovio.slimduet.helper.CheckLang;
import com.lanrovio.slimduet.helper.CheckVersion;
import com.lanrovio.slimduet.helper.ConnectionDetector;
import com.lanrovio.slimduet.jpush.ExampleUtil;
import com.lanrovio.slimduet.settings.MySettingsLegal;
import com.lanrovio.slimduet.util.CommonUtilities;
import com.lanrovio.slimduet.util.ConnectionManager;
import com.lanrovio.slimduet.util.ForgetPasswordActivity;
import com.lanrovio.slimduet.util.SelectNewPhoneJSONParser;
import com.lanrovio.slimduet.util.UpdateManager;
import com.logentries.android.AndroidLogger;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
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
 * Implements View.OnClickListener so that the login button and the forgot-password button both
 * route through onClick, which tells them apart by view id.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class LoginActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "Mylog";

	EditText userEdit, passwdEdit;

	Button loginBtn, forgetPasswordBtn, rebackBtn, noLoginBtn;
	private static final String nameField = "NAME", passWordsField = "PASSWORD";

	/**
	 * Trimmed username and password. onClick and LoginSSD write them. The success branch of
	 * loginHandler forwards them to the next activity, and the auto-login save in LoginSSD stores
	 * them.
	 */
	private String userEditStr, passwdEditStr;
	private static String language;

	private static final String data = "USER_DATA";

	/**
	 * Written by the LoginSSD worker thread right after the request returns, and read only inside
	 * that same thread.
	 */
	private int statusCode;

	AsyncTask<Void, Void, Void> mRegisterTask;
	private BufferedReader in;
	/**
	 * Filled from the login reply's user_id and subscriber_id pieces. They are static, so they
	 * outlive this activity after finish().
	 */
	public static String userId, subscriberId;
	/**
	 * versionName and versionCode of the installed package, read during the version check.
	 * now_name also builds the login User-Agent, so a login sent before the check has read it
	 * carries the text null there.
	 */
	private String now_name;
	private int now_version;

	/**
	 * Preferences file UserAndSubsciberID. After a login reply that carries ids, LoginSSD stores
	 * LoginUserId, LoginSubscriberId and LoginChannel here.
	 */
	private SharedPreferences.Editor editorId;
	private SharedPreferences settingsUserAndSubsciberID;
	private Context appContext;
	/**
	 * Push channel in use. onCreate sets it to GCM, and registerMessageReceiver switches it to
	 * JPUSH. LoginSSD saves its current value next to the user ids.
	 */
	public static String DevicesChannel;
	// 自動登入
	private SharedPreferences settings, settingsShowit;
	/**
	 * Auto-login checkbox. It is only read inside the 200 branch of LoginSSD, to decide whether
	 * the name, password and skip flag are saved for the next launch.
	 */
	private CheckBox autoLogin;
	/**
	 * Version JSON returned by the version API. It is assigned on the version-check worker thread.
	 */
	private JSONObject json;
	/**
	 * Each dialog is shown on the UI thread before its worker starts. The worker dismisses it in a
	 * finally block when it is done.
	 */
	private ProgressDialog loginDialog,getVersionDialog;
	private SharedPreferences welcomeViewCount;
	/**
	 * These flags are overwritten from every message loginHandler handles, so they only describe
	 * the most recent message.
	 */
	private boolean loginSuccess = false;
	private boolean login401Error = false;
	private boolean login403Error = false;
	private boolean serverError = false;
	private boolean login404Error = false;
	private boolean login423Error = false;
	private boolean login404PassWordError = false;
	private boolean login200Success = false;
	private boolean login408Error = false;
	private boolean loginPasswordSuccess = false;
	private boolean loginPassWordCountError = false;
	private boolean loginTimeOut = false;
	private boolean versionUpdate = false;
	private boolean versionNoUpdate = false;
	CheckVersion ckVersion = new CheckVersion(this);
	AlertDialogManager alert = new AlertDialogManager();
	/**
	 * Reset to an empty string at the start of every handled message.
	 */
	private String ExceptionError;
	
	private TextView tv;
	/**
	 * Broadcast action that MessageReceiver filters for once registerMessageReceiver has run.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	/**
	 * True between onResume and onPause, so it exposes whether this screen is visible as a static
	 * flag.
	 */
	public static boolean isForeground = false;
	private MessageReceiver mMessageReceiver;
	/**
	 * setCostomMsg writes push text into this field only when it is not null.
	 */
	private EditText msgText;
	// 自動更新
	private UpdateManager mUpdateManager; // 這個是自動更新的類別
	/**
	 * Version string and download path from the version JSON. intNetrworkVersion is the parsed
	 * number compared with the installed versionCode and handed to UpdateManager.
	 */
	private String netrworkVersion, netrworkVersionurl;
	private Integer intNetrworkVersion;
	// 網路監測
	ConnectionDetector cd;
	// 允許在主執行緒進行網路存取
	static {
		// Applies from API level 9 upward. It replaces the calling thread's StrictMode policy with
		// permitAll, so network or disk work on that thread is not flagged.
		if (android.os.Build.VERSION.SDK_INT > 8) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
	}
	// Logentries
	public AndroidLogger logger;
	
	CheckLang myLang = new CheckLang(this);

	/**
	 * Cookie store of the HTTP client used by the latest login request, assigned after each
	 * response. It is public static so it outlives this activity.
	 */
	public static CookieStore mCookie = null;
	boolean checkBoxResult = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView further down, or the window feature
		// cannot be applied.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Fails fast with a NullPointerException whose text comes from R.string.error_config,
		// before any push setup, if the GCM sender id is not configured.
		checkNotNull(CommonUtilities.SENDER_ID, "SENDER_ID");
		language = CheckLang.lang();

		settingsUserAndSubsciberID = getSharedPreferences("UserAndSubsciberID", 0);

		appContext = getApplicationContext();
		// CrashReport is set up here, before LoginSSD tags reports with the username. LoginSSD
		// repeats this setup if setUserId throws.
		CrashReport.initCrashReport(appContext, CommonUtilities.appId, CommonUtilities.isDebug);
		
		logger = CommonUtilities.logger(getApplicationContext());

		logger.info("SSD BUG_REPORT_ID: "+CommonUtilities.appId);
		logger.info("SSD 系統語系: "+language);

		// Screen size is only measured for logging; nothing else in this class uses it.
		DisplayMetrics dm = new DisplayMetrics();    
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		int vWidth = dm.widthPixels;   
		int vHeight = dm.heightPixels; 
		Log.d("SSD","SSD 裝置寬度"+vWidth);
		Log.d("SSD","SSD 裝置高度: "+vHeight);	   
		logger.info("SSD Devices widthPixels."+vWidth);
		logger.info("SSD Devices heightPixels."+vHeight);
		// Make sure the device has the proper dependencies.
		try {
			// checkDevice and checkManifest throw when the device or manifest cannot use GCM. The
			// catch below then switches to JPush.
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			// Registered inside the try, so it is skipped when the GCM checks throw. onDestroy
			// therefore unregisters it inside its own try.
			registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
			CommonUtilities.regId = GCMRegistrar.getRegistrationId(this);
			DevicesChannel = "GCM";
			// An empty id means the device is not yet registered. register() only starts the
			// request and the id arrives later, so the immediate re-read can still be empty. In
			// that case JPush is started as well, and registerMessageReceiver switches
			// DevicesChannel to JPUSH.
			if (CommonUtilities.regId.equals("")) {
				GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
				String rid = GCMRegistrar.getRegistrationId(this);
				if (rid.equals("")) {
					// 呼叫JPUSH
					JPushInterface.setDebugMode(false); 	// 设置开启日志,发布时请关闭日志
					JPushInterface.init(this);            	// 初始化 JPush
					// init() starts JPush a second time, with the application context, and logs
					// the call.
					init();
					// 动态注册广播监听器 (极光推播)
					registerMessageReceiver();
				}

				logger.info("SSD GCM RegisterID: "+rid);
				Log.d("SSD","SSD GCM RegisterID: "+rid);

				// Marks the registration as known to the server locally and at once; this class
				// makes no server call for it.
				GCMRegistrar.setRegisteredOnServer(this, true);

			} else {
				// Already registered: log the stored id, or set the server flag if it was missing.
				if (GCMRegistrar.isRegisteredOnServer(this)) {

					logger.info("SSD GCM RegisterID: "+CommonUtilities.regId);
					Log.d("SSD","SSD GCM RegisterID: "+CommonUtilities.regId);

				} else {
					GCMRegistrar.setRegisteredOnServer(this, true);
				}
			}
		} catch (Exception e) {
			// 呼叫JPUSH
			JPushInterface.setDebugMode(false);     // 设置开启日志,发布时请关闭日志
			// Reached when any GCM check or call above throws, for example on a device without GCM
			// support. JPush then becomes the push channel.
			JPushInterface.init(this);             	// 初始化 JPush
			init();
			// 动态注册广播监听器 (极光推播)
			registerMessageReceiver();
		}

		setContentView(R.layout.login);

		loginBtn = (Button) findViewById(R.id.login_btn);
		loginBtn.setOnClickListener(this);

		autoLogin = (CheckBox) findViewById(R.id.checkBoxAutoLogin);

		forgetPasswordBtn = (Button) findViewById(R.id.login_reback_btn2);
		forgetPasswordBtn.setOnClickListener(this);


		passwdEdit = (EditText) findViewById(R.id.login_passwd_edit);
		userEdit = (EditText) findViewById(R.id.login_user_edit);

		autoLogin = (CheckBox) findViewById(R.id.checkBoxAutoLogin);

		tv = (TextView) findViewById(R.id.login_clause_textview);
		// Must follow the lookup of tv, since TextViewStyle writes the clause links into it.
		TextViewStyle();

		ExitApplication.addActivity(this);

		// cd must exist before CheckAPPVersion, which checks connectivity through it.
		// CheckAPPVersion also opens the settings and settingsShowit preferences that
		// CheckAutoLogin reads later.
		cd = new ConnectionDetector(getApplicationContext());
		CheckAPPVersion();
	}

	/**
	 * Runs only from loginHandler after the version check reports no update, so settings and
	 * settingsShowit are already open. When a name was saved and skipMessage is YES, it fills the
	 * form and, if online, logs in with the stored pair; otherwise it clears both fields.
	 */
	private void CheckAutoLogin() {

		// 網路判斷
		String skipMessage = settingsShowit.getString("skipMessage", "");
		String savedName = settings.getString("NAME", "");
		logger.info("SSD checkAutoLogin() read UserName.."+savedName);
		logger.info("SSD checkAutoLogin() read skipMessage."+skipMessage);
		Log.d("SSD","SSD checkAutoLogin() read UserName.."+savedName);
		Log.d("SSD","SSD checkAutoLogin() read skipMessage."+skipMessage);
		if (savedName != "" && skipMessage.equals("YES")) {
			// 自動帶入
			userEdit.setText(settings.getString("NAME", ""));
			passwdEdit.setText(settings.getString("PASSWORD", ""));
			// Offline: the fields stay filled and an alert asks for a connection, and no login is
			// attempted.
			if (!cd.isConnectingToInternet()) {
				// Internet Connection is not present
				alert.showAlertDialogforlogin(LoginActivity.this, getString(R.string.remind), getString(R.string.internet_error_msg_only), false);
			} else {
				logger.info("SSD checkAutoLogin() 自動登入執行LoginSSD()帳號:"+settings.getString("NAME", ""));
				Log.d("SSD","SSD checkAutoLogin() 自動登入執行LoginSSD()"+settings.getString("NAME", ""));
				// Passes the stored credentials straight to LoginSSD, which shows its own progress
				// dialog and posts the result to loginHandler.
				LoginSSD(settings.getString("NAME", ""), settings.getString("PASSWORD", ""));
			}
		} else {
			// This also clears any text typed into the form while the version check was running.
			logger.info("SSD checkAutoLogin() 清空帳密");
			userEdit.setText("");
			passwdEdit.setText("");
		}
	}

	/**
	 * Builds the clause text as intro, first link, joining word and second link. Each link is a
	 * ClickableSpan coloured white that opens MySettingsLegal, with the title and message of the
	 * matching legal page passed as extras.
	 */
	private void TextViewStyle() {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		final String regularText = getString(R.string.dialog_login);
		final String clickableText1 = getString(R.string.legal_provisions3);
		final String andText = getString(R.string.login_and);
		final String clickableText2 = getString(R.string.Legal_customer_convention_treaty);
		sb.append(regularText);
		sb.append(clickableText1);
		sb.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				final Intent legalIntent = new Intent();
				legalIntent.setClass(LoginActivity.this, MySettingsLegal.class);

				Bundle bundleLegal = new Bundle();
				bundleLegal.putString("TAG_USER_TITLE", getString(R.string.my_setting_privacy_policy_and_personal));
				bundleLegal.putString("TAG_USER_MESSAGE", getString(R.string.legal_provisions_detail));
				legalIntent.putExtras(bundleLegal);

				startActivity(legalIntent);
			}
		},

		sb.length() - clickableText1.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new ForegroundColorSpan(Color.WHITE), sb.length() - clickableText1.length(), sb.length(), 1);

		// Appended after the first span is set. The exclusive-exclusive flags keep that span from
		// growing over this text.
		sb.append(andText);

		sb.append(clickableText2);
		sb.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				final Intent legalIntent = new Intent();
				legalIntent.setClass(LoginActivity.this, MySettingsLegal.class);

				Bundle bundleLegal = new Bundle();
				bundleLegal.putString("TAG_USER_TITLE", getString(R.string.my_setting_service_terms_and_conditions));
				bundleLegal.putString("TAG_USER_MESSAGE", getString(R.string.Legal_customer_convention_treaty_detail));
				legalIntent.putExtras(bundleLegal);

				startActivity(legalIntent);
			}
		}, sb.length() - clickableText2.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new ForegroundColorSpan(Color.WHITE), sb.length() - clickableText2.length(), sb.length(), 1);

		tv.setText(sb);
		// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan onClick
		// handlers.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Opens the auto-login preferences, prefills the form when auto-login applies, and then asks
	 * the server for the latest version on a worker thread. The outcome reaches loginHandler as
	 * isversionupdate, isversionupnodate or istimeout. When the device is offline, only the alert
	 * is shown, no message is posted, and so CheckAutoLogin is not reached.
	 */
	private void CheckAPPVersion() {

		// 網路判斷
		settingsShowit = getSharedPreferences("showit", 0);
		settings = getSharedPreferences("userAutoLogin", 0);
		String skipMessage = settingsShowit.getString("skipMessage", "");
		String savedName = settings.getString("NAME", "");
		logger.info("SSD CheckAPPVersion() name."+settings.getString("NAME", ""));
		logger.info("SSD CheckAPPVersion() skipMessage."+skipMessage);
		if (savedName != "" && skipMessage.equals("YES")) {
			// 自動帶入
			userEdit.setText(settings.getString("NAME", ""));
			passwdEdit.setText(settings.getString("PASSWORD", ""));
		}
		if (!cd.isConnectingToInternet()) {
			// Internet Connection is not present
			alert.showAlertDialogforlogin(LoginActivity.this, getString(R.string.remind), getString(R.string.internet_error_msg), false);
		} else {

			getVersionDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.reading), true);
			new Thread() {
				@Override
				public void run() {
					try {

						// 透過JSON API取得最新版本資訊
						SelectNewPhoneJSONParser jParser = new SelectNewPhoneJSONParser(getApplicationContext());
						
						// Blocking fetch of the version JSON, made on the worker thread.
						json = jParser.getJSONFromUrl(CommonUtilities.LOGIN_API_URL+ "/api/support/android/?format=json", LoginActivity.this);

						if (json != null) {
							Log.d("SSD","CheckAPPVersion():" + json.length());
							logger.info("CheckAPPVersion url:"+CommonUtilities.APK_DOWNLOAD_URL);
							try {
								// JSON Key值 取得最新版號Version內容
								netrworkVersion = json.getString("version");
								// A non-numeric version throws NumberFormatException. The inner
								// catches do not handle it, so after the finally dismisses the
								// dialog, the outer catch posts istimeout.
								intNetrworkVersion = Integer.valueOf(netrworkVersion);
								netrworkVersionurl = json.getString("url");

								// 將現在版本號與資料庫資料版號做比較
								PackageInfo packageInfo;
								packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
								// 現在版本的versionName
								now_name = packageInfo.versionName;

								// 現在版本的versionCode
								now_version = packageInfo.versionCode;
								logger.info("CheckAPPNOWVersion :"+now_version);

								// Example: installed versionCode 12 and server version 13 post
								// isversionupdate. A server version of 12 or lower posts
								// isversionupnodate, which leads to CheckAutoLogin.
								if (now_version < intNetrworkVersion.intValue()) {
									logger.info("SSD CheckAPPVersion() 需要更新.");
									Message message = new Message();
									Bundle bundle = new Bundle();
									bundle.putBoolean("isversionupdate", true);
									bundle.putString("exception", "e");
									message.setData(bundle);
									loginHandler.sendMessage(message);
								} else {
									logger.info("SSD CheckAPPVersion() 不需要更新.");
									Message message = new Message();
									Bundle bundle = new Bundle();
									bundle.putBoolean("isversionupnodate", true);
									bundle.putString("exception", "e");
									message.setData(bundle);
									loginHandler.sendMessage(message);

								}

							} catch (JSONException e) {
								e.printStackTrace();

								logger.info("SSD CheckAPPVersion() JSONException");
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putBoolean("istimeout", true);
								bundle.putString("exception", "e");
								message.setData(bundle);
								loginHandler.sendMessage(message);
							} catch (PackageManager.NameNotFoundException e) {
								// This path posts no message, so neither the update prompt nor
								// auto-login follows; only the dialog is dismissed.
								logger.info("SSD CheckAPPVersion() NameNotFoundException");
								e.printStackTrace();
							} finally {
								getVersionDialog.dismiss();
							}
						}

					} catch (Exception e) {
						// Catches any other failure, such as a network error inside the parser or
						// a bad version number, and reports it to the handler as istimeout.
						logger.info("SSD CheckAPPVersion() Exception: "+e);
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putBoolean("istimeout", true);
						bundle.putString("exception", "e");
						message.setData(bundle);
						loginHandler.sendMessage(message);
					}
					
				}
			}.start();
		}
	}

	// 呼叫JPUSH
	private void init() {
		// Called from both JPush fallback paths in onCreate, right after
		// JPushInterface.init(this), so JPush is initialised twice there.
		logger.info("SSD Jpush init()");
		Log.d("SSD","SSD Jpush init()");
		JPushInterface.init(getApplicationContext());
	}

	@Override
	protected void onResume() {
		// Set before super.onResume so the static flag is already true while the rest of resume
		// runs.
		isForeground = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}

	/**
	 * Registering here is what makes the channel JPUSH for the next login. The filter uses the
	 * highest system priority and listens only for MESSAGE_RECEIVED_ACTION, and onDestroy
	 * unregisters the receiver when it is not null.
	 */
	public void registerMessageReceiver() {
		DevicesChannel = "JPUSH";
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	
	/**
	 * Builds display text from the message extra and the optional extras extra. For example,
	 * message hi with empty extras gives "message : hi" followed by a newline.
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append("message : " + messge + "\n");
				if (!ExampleUtil.isEmpty(extras)) {
					showMsg.append("extras : " + extras + "\n");
				}
				setCostomMsg(showMsg.toString());
			}
		}
	}

	/**
	 * Shows the text and makes msgText visible only when the field has been set.
	 */
	private void setCostomMsg(String msg) {
		if (null != msgText) {
			msgText.setText(msg);
			msgText.setVisibility(android.view.View.VISIBLE);
		}
	}

	// GCM 訊息的廣播接收器，收到後不做處理
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	@Override
	protected void onDestroy() {
		// Unregisters only what was actually created. The GCM receiver sits in a try because its
		// registration may have been skipped in onDestroy's counterpart, onCreate, and
		// unregistering an unknown receiver throws.
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		if (mMessageReceiver != null) {
			unregisterReceiver(mMessageReceiver);
		}
		try {
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Throws a NullPointerException whose message comes from R.string.error_config with the
	 * setting name filled in.
	 */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(getString(R.string.error_config, name));
		}
	}

	@Override
	public void onClick(View v) {
		// Login needs a connection and both fields non-empty after trimming. Forgot password needs
		// a connection and a username, which it passes as User_Name to ForgetPasswordActivity.
		switch (v.getId()) {
		case R.id.login_btn:
			logger.info("SSD Login page 點選登入頁面");
			userEditStr = userEdit.getText().toString().trim();
			passwdEditStr = passwdEdit.getText().toString().trim();
			logger.info("SSD Login page 點選登入頁面帳號為: "+userEditStr);

			if(!cd.isConnectingToInternet()){
				alert.showAlertDialogforlogin(LoginActivity.this, getString(R.string.remind), getString(R.string.internet_error_msg_only), false);
			} else {
				if (!userEditStr.toString().equals("") && !passwdEditStr.toString().equals("")) {
					logger.info("SSD Login page 點選登入頁面設定reportID後登入");
					Log.d("SSD","SSD Login page 點選登入頁面設定reportID後登入");
					LoginSSD(userEditStr, passwdEditStr);
				} else {
					alert.showAlertDialogforlogin(LoginActivity.this, getString(R.string.remind), getString(R.string.enteruserid_error), false);
				}
			}
			break;
		case R.id.login_reback_btn2:
			userEditStr = userEdit.getText().toString().trim();
			logger.info("SSD Login page 點選忘記密碼，帳號為: "+userEditStr);
			if (!cd.isConnectingToInternet()) {
				alert.showAlertDialogforlogin(LoginActivity.this, getString(R.string.remind), getString(R.string.internet_error_msg), false);
			} else {
				if (userEditStr.toString().equals("")) {

					alert.showAlertDialogforlogin(LoginActivity.this, getString(R.string.remind), getString(R.string.approvestatus_error2), false);

				} else {
					logger.info("SSD Login page 點選忘記密碼 並帶到忘記密碼的頁面");
					Log.d("SSD","SSD Login page 點選忘記密碼 並帶到忘記密碼的頁面");
					// 當有連接網路而且有輸入內容的時候
					Intent itForgerPasswordActivityI = new Intent(this, ForgetPasswordActivity.class);
					Bundle userIDBuild = new Bundle();
					userIDBuild.putString("User_Name", userEditStr);
					itForgerPasswordActivityI.putExtras(userIDBuild);
					startActivity(itForgerPasswordActivityI);
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Login in a background thread.
	 * */
	public void LoginSSD(final String username, final String password) {
		// Stored in fields as well, because loginHandler forwards them on success and the
		// auto-login save reads them.
		userEditStr = username;
		passwdEditStr = password;
		logger.info("SSD Login page 執行登入動作 帳號: "+username);
		Log.d("SSD","SSD Login page 執行登入動作");
		// 加入CrashReport判斷帳號
		try{
			// setUserId can throw when crash reporting is not initialised. The catch initialises
			// it and retries once.
			CrashReport.setUserId(username);
		} catch (Exception ex) {
			appContext = getApplicationContext();
			CrashReport.initCrashReport(appContext, CommonUtilities.appId, CommonUtilities.isDebug);
			CrashReport.setUserId(username);
		}
		
		// The worker's finally block dismisses this dialog on every exit path.
		loginDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.connection), true);
		new Thread() {

			@Override
			public void run() {

				try {
					// Connection-manager limits and timeouts all come from CommonUtilities. A
					// timeout surfaces below as a SocketTimeoutException or
					// ConnectTimeoutException.
					HttpParams httpParameters = new BasicHttpParams();
					// Set the timeout in milliseconds until a connection is established.
					// The default value is zero, that means the timeout is not used.

					ConnManagerParams.setMaxTotalConnections(httpParameters,CommonUtilities.MAX_TOTAL_CONNECTIONS);
					ConnManagerParams.setTimeout(httpParameters,CommonUtilities.WAIT_TIMEOUT);
					HttpConnectionParams.setConnectionTimeout(httpParameters, CommonUtilities.timeoutConnection);
					// Set the default socket timeout (SO_TIMEOUT)
					// in milliseconds which is the timeout for waiting for data.
					HttpConnectionParams.setSoTimeout(httpParameters, CommonUtilities.timeoutSocket);
					ConnPerRouteBean connPerRoute = new ConnPerRouteBean(CommonUtilities.MAX_ROUTE_CONNECTIONS);
					ConnManagerParams.setMaxConnectionsPerRoute(httpParameters, connPerRoute);

					HttpClient httpclient = ConnectionManager.getNewHttpClient(httpParameters);
					logger.info("SSD Login pageURL: "+CommonUtilities.LOGIN_API_URL+ "/api/login/?m=m");
					
					HttpPost postid = new HttpPost(CommonUtilities.LOGIN_API_URL+ "/api/login/?m=m");

					postid.addHeader("Content-Type", "application/x-www-form-urlencoded");
					// For example, versionName 1.2 gives the header Android1.2.
					postid.addHeader("User-Agent", "Android" + now_name);

					// Add your data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
					nameValuePairs.add(new BasicNameValuePair("username", username));
					nameValuePairs.add(new BasicNameValuePair("password", password));
					nameValuePairs.add(new BasicNameValuePair("source", "app"));
					postid.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					HttpResponse response = httpclient.execute(postid);
					// The status is read first, but the body is parsed before the status decides
					// the outcome, so the ids are handled for every status.
					statusCode = response.getStatusLine().getStatusCode();

					logger.info("SSD Login page 執行登入動作後取得APK版本: "+now_name);
					logger.info("SSD Login page 執行登入動作後取得PyStatus: "+statusCode);
					Log.d("SSD","SSD Login page 執行登入動作後取得PyStatus: "+statusCode);

					// 取得Cookie
					mCookie = ((DefaultHttpClient) httpclient).getCookieStore();

					// Get the server response
					in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					// Reads the whole body and joins the lines without separators.
					StringBuffer sb = new StringBuffer("");
					String line = "";
					while ((line = in.readLine()) != null) {
						sb.append(line);
					}
					in.close();
					logger.info("SSD Login page server response: "+sb);
					Log.d("SSD","SSD Login page server response: "+sb);
					// Example: the body user_id=15&subscriber_id=7 splits into two parts, giving
					// userId 15 and subscriberId 7. replaceAll treats its first argument as a
					// regex, which these plain prefixes do not affect.
					String[] temp = sb.toString().split("\\&");
					userId = temp[0].replaceAll("user_id=", "");

					// When the body is one of these server messages, userId holds the message text
					// itself. subscriberId then gets a fixed value, and nothing is written to
					// preferences.
					if (userId.equals("User not found.")
							|| userId.equals("You must have logined.")
							|| userId.equals("Incorrect username or password!")
							|| userId.equals("Login failed too many attempts, please try it tomorrow.")
							|| userId.equals("Send Reset Password Message Fail.")
							|| userId.equals("Wrong user_id or password!")
							|| userId.equals("This User is suspend. Please contact Administrator to active this account again.")) {
						subscriberId = "1234";
					} else {
						subscriberId = temp[1].replaceAll("subscriber_id=", "");
						// commit() writes synchronously, so the ids are stored before the status
						// message is posted.
						editorId = settingsUserAndSubsciberID.edit();
						editorId.putString("LoginUserId", userId);
						editorId.putString("LoginSubscriberId", subscriberId);
						editorId.putString("LoginChannel", DevicesChannel);
						editorId.commit();
						logger.info("SSD Login page UserAndSubscriberID有紀錄");
						Log.d("SSD","SSD Login page UserAndSubscriberID有紀錄"+String.valueOf(editorId));
					}

					// Maps the status to one flag. 401 becomes is401Error, 403 is403Error, 404
					// is404PasswordError, 423 and 451 both is423PasswordError, 400
					// isPasswordSuccess, 500 and above serverError, and 200 success.
					if (statusCode == 401) {

						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putBoolean("is401Error", true);
						bundle.putString("exception", "401");
						message.setData(bundle);
						loginHandler.sendMessage(message);
					} else if (statusCode == 403) {// 通常是停權
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putBoolean("is403Error", true);
						bundle.putString("exception", "403");
						message.setData(bundle);
						loginHandler.sendMessage(message);
					} else if (statusCode == 404) {
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putBoolean("is404PasswordError", true);
						bundle.putString("exception", "404");
						message.setData(bundle);
						loginHandler.sendMessage(message);
					} else if (statusCode == 423) {
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putBoolean("is423PasswordError", true);
						bundle.putString("exception", "423");
						message.setData(bundle);
						loginHandler.sendMessage(message);
					}else if(statusCode == 451) {
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putBoolean("is423PasswordError", true);
						bundle.putString("exception", "451");
						message.setData(bundle);
						loginHandler.sendMessage(message);
					}  else if (statusCode == 400) {
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putBoolean("isPasswordSuccess", true);
						bundle.putString("exception", "400");
						message.setData(bundle);
						loginHandler.sendMessage(message);
					} else if (statusCode  >= 500) {
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putBoolean("serverError", true);
						bundle.putString("exception", "500");
						message.setData(bundle);
						loginHandler.sendMessage(message);
					} else if (statusCode  == 200){

						// Records that a login succeeded, under isLogin in the welcomeViewCount
						// preferences.
						welcomeViewCount = getSharedPreferences("welcomeViewCount",0);
						welcomeViewCount.edit().putString("isLogin","YES").commit();
						logger.info("SSD Login page 教學頁紀錄");
						Log.d("SSD","SSD Login page 教學頁紀錄");

						// Only when the box is ticked are the name, password and skipMessage=YES
						// saved. On the next launch those make CheckAPPVersion prefill the form
						// and CheckAutoLogin log in automatically.
						if (autoLogin.isChecked()) {
							settings = getSharedPreferences("userAutoLogin", 0);
							settings.edit().putString("NAME", userEditStr).commit();
							settings.edit().putString("PASSWORD", passwdEditStr).commit();

							settingsShowit = getSharedPreferences("showit", 0);
							SharedPreferences.Editor editor = settingsShowit.edit();
							editor.putString("skipMessage", "YES");
							editor.commit();

							logger.info("SSD Login page autoLogin.isChecked() 有勾選");
							Log.d("SSD","SSD Login page autoLogin.isChecked() 有勾選");
						}

						logger.info("SSD Login page 登入成功跳轉到mynumber");
						Log.d("SSD","Login page 登入成功跳轉到mynumber");

						// The success message carries loginSucess, spelled that way, which is the
						// key loginHandler reads.
						Message message = new Message();
						Bundle bundleloginSuccess = new Bundle();
						bundleloginSuccess.putBoolean("loginSucess", true);
						message.setData(bundleloginSuccess);
						loginHandler.sendMessage(message);

					} else {
						// Any other status, such as 302 or 418, lands in the last catch and is
						// shown as a server error.
						throw new Exception();
					}
				} catch (ClientProtocolException e) {
					// The timeout and protocol exceptions are subclasses of IOException, so they
					// must be caught before it. All of these report istimeout, and only the final
					// catch reports serverError.
					logger.warn("SSD Login page ClientProtocolException ");
					Log.d("SSD","SSD Login page ClientProtocolException ");

					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putBoolean("istimeout", true);
					bundle.putString("exception", "ClientProtocol" + e.toString());
					message.setData(bundle);
					loginHandler.sendMessage(message);
					e.printStackTrace();

				} catch (SocketTimeoutException e) {
					logger.warn("SSD Login page SocketTimeOut");
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putBoolean("istimeout", true);
					bundle.putString("exception", "response Time out" + e.toString());
					message.setData(bundle);
					// 傳遞訊息給Handler
					loginHandler.sendMessage(message);
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					logger.warn("SSD Login page ConnectTimeout");
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putBoolean("istimeout", true);
					bundle.putString("exception", "request Time out" + e.toString());
					message.setData(bundle);
					// 傳遞訊息給Handler
					loginHandler.sendMessage(message);
					e.printStackTrace();

				} catch (IOException e) {
					logger.warn("SSD Login page IOException");
					Log.d("SSD","SSD Login page IOException");
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putBoolean("istimeout", true);
					bundle.putString("exception", "網路緩慢，無法建立連線" + e.toString());
					message.setData(bundle);
					// 傳遞訊息給Handler
					loginHandler.sendMessage(message);
					e.printStackTrace();

				} catch (Exception e) {
					logger.warn("SSD Login page Exception:"+e);
					Log.d("SSD","SSD Login page Exception:"+e);
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putBoolean("serverError", true);
					bundle.putString("exception", "其他" + e.toString());
					message.setData(bundle);
					loginHandler.sendMessage(message);
					e.printStackTrace();

				} finally {
					// 刪除動畫
					loginDialog.dismiss();
				}
			}
		}.start();

	}

	/**
	 * Created during construction on the main thread, so it uses the main looper and handleMessage
	 * runs on the UI thread. Every flag is reloaded from the message, and absent keys read as
	 * false. The first true flag in the fixed order below picks the single action taken.
	 */
	Handler loginHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			login401Error = msg.getData().getBoolean("is401Error");
			serverError = msg.getData().getBoolean("serverError");
			login403Error = msg.getData().getBoolean("is403Error");
			login404Error = msg.getData().getBoolean("is404Error");
			login408Error = msg.getData().getBoolean("is408PasswordError");
			login404PassWordError = msg.getData().getBoolean("is404PasswordError");
			login200Success = msg.getData().getBoolean("is200Success");
			loginTimeOut = msg.getData().getBoolean("istimeout");
			versionNoUpdate = msg.getData().getBoolean("isversionupnodate");
			versionUpdate = msg.getData().getBoolean("isversionupdate");
			login423Error = msg.getData().getBoolean("is423PasswordError");
			loginSuccess = msg.getData().getBoolean("loginSucess");
			ExceptionError = "";
			loginPassWordCountError = msg.getData().getBoolean("isPassWordCountError");
			loginPasswordSuccess = msg.getData().getBoolean("isPasswordSuccess");

			// Hands the username, password, a status of true and download_ok of 0 to
			// SelectHistoricalOrNew. It then calls finish() so Back does not return to this form.
			if (loginSuccess) {
				Intent myNumberActivity = new Intent(LoginActivity.this, SelectHistoricalOrNew.class);
				Bundle userNameBundle = new Bundle();
				userNameBundle.putString("User_Name", userEditStr);
				userNameBundle.putString("User_Passwords", passwdEditStr);
				userNameBundle.putString("User_Status", "true");
				userNameBundle.putString("download_ok", "0");
				myNumberActivity.putExtras(userNameBundle);
				startActivity(myNumberActivity);
				logger.info("SSD Login page 登入成功跳轉到mynumber activity finish()");
				Log.d("SSD","Login page 登入成功跳轉到mynumber activity finish()");
				finish();
			} else if (serverError) {
				alert.showAlertDialog2(
						(getResources().getDrawable(R.drawable.login_error_icon)),
						LoginActivity.this,
						getString(R.string.server_error),
						getString(R.string.server_error_please_wait),
						false);
			} else if (login404Error) {
				alert.showAlertDialog2(
						(getResources().getDrawable(R.drawable.login_error_icon)),
						LoginActivity.this,
						getString(R.string.login_failed),
						getString(R.string.approvestatus_error),
						false);
			} else if (versionNoUpdate) {
				// Only a no-update version result leads to the saved-credential auto-login.
				CheckAutoLogin();
			} else if (versionUpdate) {
				// If the installer package is com.android.vending, a market details link is
				// opened. Otherwise UpdateManager downloads from APK_DOWNLOAD_URL plus the url
				// path from the version JSON.
				String myPackageName = getApplicationContext().getPackageName();

				if ("com.android.vending".equals(getPackageManager().getInstallerPackageName(myPackageName))) {
					logger.info("SSD install from google play");
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanrovio.slimduet"));
					startActivity(intent);
				} else {
					logger.info("SSD install from install from other");
					mUpdateManager = new UpdateManager(LoginActivity.this, CommonUtilities.APK_DOWNLOAD_URL + netrworkVersionurl, intNetrworkVersion);
					mUpdateManager.checkUpdateInfo();
				}
			} else if(loginTimeOut){
				// Version-check failures and login network errors both arrive as istimeout and
				// share this alert. After a failed version check, auto-login does not run.
				logger.info("SSD LoginTimeOut");
				alert.showAlertDialog2(
						(getResources().getDrawable(R.drawable.login_error_icon)),
						LoginActivity.this,
						getString(R.string.login_failed),
						getString(R.string.request_timeout),
						false);

			} else if(login423Error){
				// Status 423 and status 451 both arrive here through the same is423PasswordError
				// key.
				logger.info("SSD Login423");
				alert.showAlertDialog2(
						(getResources().getDrawable(R.drawable.login_error_icon)),
						LoginActivity.this,
						getString(R.string.login_failed),
						getString(R.string.login_more_than_number),
						false);
			} else if (login401Error) {
				logger.info("SSD Login401");
				alert.showAlertDialog2(
						(getResources().getDrawable(R.drawable.login_error_icon)),
						LoginActivity.this,
						getString(R.string.login_failed),
						getString(R.string.approvestatus_error),
						false);
			} else if (login403Error) {
				logger.info("SSD Login403");
				alert.showAlertDialog2(
						(getResources().getDrawable(R.drawable.login_error_icon)),
						LoginActivity.this,
						getString(R.string.login_failed),
						getString(R.string.user_suspend),
						false);
			} else if (login408Error) {
				logger.info("SSD Login408");
				alert.showAlertDialog2(
						(getResources().getDrawable(R.drawable.login_error_icon)),
						LoginActivity.this,
						getString(R.string.remind),
						getString(R.string.sms_error),
						false);
			} else if (loginPasswordSuccess) {
				// Status 400 shows the wait_new_password reminder, and it is the only alert here
				// with the login_acc_icon.
				logger.info("SSD LoginPasswordSuccess");
				alert.showAlertDialog2(
						(getResources().getDrawable(R.drawable.login_acc_icon)),
						LoginActivity.this,
						getString(R.string.remind),
						getString(R.string.wait_new_password),
						false);
			} else if (loginPassWordCountError) {
				logger.info("SSD LoginPassWordCountError");
				alert.showAlertDialog2(
						(getResources().getDrawable(R.drawable.login_error_icon)),
						LoginActivity.this,
						getString(R.string.remind),
						getString(R.string.more_than_number),
						false);
			} else if (login404PassWordError) {
				// Status 404 shows the invalid_user reminder.
				logger.info("SSD Login404PassWordError");
				alert.showAlertDialog2(
						(getResources().getDrawable(R.drawable.login_error_icon)),
						LoginActivity.this,
						getString(R.string.remind),
						getString(R.string.invalid_user),
						false);
			}
		}

	};

	@Override
	// 按下手機的back鍵
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press is passed to CheckBackKey.getOnKeyDown with a null third argument, and
		// its return value is returned as the event result.
		logger.info("SSD Login page 點選Back鍵");
		Log.d("SSD","SSD Login page 點選Back鍵");
		return CheckBackKey.getOnKeyDown(LoginActivity.this, keyCode, null);
	}

}
