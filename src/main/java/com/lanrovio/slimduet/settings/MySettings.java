/*
 * Shows the settings screen and sends every button press through one onClick switch. Actions that
 * need the network first check connectivity with cd and show an error dialog when offline. The
 * update check runs on a worker thread. It fetches a JSON reply, compares its version with the
 * installed versionCode, and posts a Message to versionHandler, which reacts on the main thread.
 * The worker and the handler share json, netrworkVersionurl and intNetrworkVersion, so the worker
 * must set them before it sends the message. Signing out clears the auto-login preferences and
 * returns to LoginActivity.
 */
package com.lanrovio.slimduet.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.lanrovio.slimduet.ExitApplication;
import com.lanrovio.slimduet.LoginActivity;
import com.lanrovio.slimduet.R;
import com.lanrovio.slimduet.Register;
import com.lanrovio.slimduet.SelectHistoricalOrNew;
import com.lanrovio.slimduet.helper.AlertDialogManager;
import com.lanrovio.slimduet.helper.CheckBackKey;
import com.lanrovio.slimduet.helper.ConnectionDetector;
import com.lanrovio.slimduet.util.AlterDialogForChange;
import com.lanrovio.slimduet.util.ChangPasswordWords;
import com.lanrovio.slimduet.util.CommonUtilities;
import com.lanrovio.slimduet.util.SelectNewPhoneJSONParser;
import com.lanrovio.slimduet.util.UpdateManager;
import com.logentries.android.AndroidLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class MySettings extends Activity implements View.OnClickListener {
	/**
	 * Every message handled by versionHandler overwrites this flag and the three below it. A key
	 * that the message does not carry reads as false, so at most the one flag the worker set is
	 * true.
	 */
	private boolean loginTimeOut = false;

	private boolean versionUpdate = false;
	private boolean versionNoUpdate = false;
	private boolean login401error = false;

	private Button MAQ, changeNumbers, changePassword, aboutGR, aboutDialog1, aboutDialog2, appSignout;
	private UpdateManager mUpdateManager;
	private Dialog getVersionDialog;

	/**
	 * Written by the worker thread in the update check. netrworkVersionurl and intNetrworkVersion
	 * are read later by versionHandler to build the UpdateManager.
	 */
	private JSONObject json;
	private String netrworkVersion;
	private String netrworkVersionurl;
	private Integer intNetrworkVersion;
	private int now_version;
	AlterDialogForChange alterDialogForChange = new AlterDialogForChange();
	AlterDialogForChange joinMember = new AlterDialogForChange();

	private AndroidLogger logger;
	AlertDialogManager alert = new AlertDialogManager();

	/**
	 * Created in onCreate, so onClick may use it only after onCreate has run.
	 */
	ConnectionDetector cd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 不顯示程式Title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_settings);
		cd = new ConnectionDetector(getApplicationContext());

		// 把class加入集合
		ExitApplication.addActivity(this);
		// 實例化
		MAQ = (Button) this.findViewById(R.id.set_maq);
		changeNumbers = (Button) this.findViewById(R.id.set_change_numbers);
		changePassword = (Button) this.findViewById(R.id.set_change_password);
		aboutGR = (Button) this.findViewById(R.id.set_about_gr);
		aboutDialog1 = (Button) this.findViewById(R.id.about_btn_go_Statement1);
		aboutDialog2 = (Button) this.findViewById(R.id.about_btn_go_Statement2);
		appSignout = (Button) this.findViewById(R.id.set_about_loginout);

		MAQ.setOnClickListener(this);
		changeNumbers.setOnClickListener(this);
		changePassword.setOnClickListener(this);
		aboutGR.setOnClickListener(this);
		aboutDialog1.setOnClickListener(this);
		aboutDialog2.setOnClickListener(this);
		appSignout.setOnClickListener(this);

		logger = CommonUtilities.logger(getApplicationContext());
		logger.info("SSD MySettings onCreate ");

		// 在檢查更新按鈕上顯示目前版本
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			aboutGR.setText(getString(R.string.my_setting_check_update) + " " + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// INVISIBLE hides the update button but keeps its space in the layout.
			aboutGR.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Shows a dialog that the back key cannot cancel, with a single button that only dismisses it.
	 */
	private void callDialog(int iconId, int titleId, int messageId, int buttonId) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setIcon(iconId);

		dialog.setTitle(getString(titleId));

		dialog.setMessage(messageId);

		dialog.setCancelable(false);

		dialog.setPositiveButton(buttonId, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press goes through CheckBackKey. Its return value tells Android whether the
		// event was consumed.
		return CheckBackKey.getOnKeyDown(this, keyCode, null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_maq:
			if (!cd.isConnectingToInternet()) {
				alert.showAlertDialog(MySettings.this, getString(R.string.internet_error),
						getString(R.string.internet_error_msg), false);

			} else {
				Intent it = new Intent();
				it.setClass(MySettings.this, Register.class);
				Bundle bundleLegal = new Bundle();
				// userStatus is a static field, read at click time, so it carries whatever value it
				// holds at that moment.
				bundleLegal.putString("TAG_USER_STATUS", SelectHistoricalOrNew.userStatus);
				// The status is a fixed "0" here, while the user status is taken from
				// SelectHistoricalOrNew.
				bundleLegal.putString("TAG_STATUS", "0");
				it.putExtras(bundleLegal);

				logger.info("SSD MySettings into MAQ bundle: " + bundleLegal);
				startActivity(it);
			}
			break;

		case R.id.set_change_numbers:
			// Returns null when the SIM toolkit package is not installed, which leads to the
			// reminder dialog below.
			Intent intentstk = getPackageManager().getLaunchIntentForPackage("com.android.stk");
			if (intentstk != null) {
				startActivity(intentstk);
			} else {
				callDialog(android.R.drawable.ic_menu_info_details, R.string.remind, R.string.please_check_simcard,
						R.string.goto_main_page);
			}
			break;

		case R.id.set_change_password:
			if (!cd.isConnectingToInternet()) {
				alert.showAlertDialog(MySettings.this, getString(R.string.internet_error),
						getString(R.string.internet_error_msg), false);

			} else {
				logger.info("SSD MySettings into ChangePasswords");
				Intent changePasswordIntent = new Intent();
				changePasswordIntent.setClass(MySettings.this, ChangPasswordWords.class);
				startActivity(changePasswordIntent);
			}
			break;

		case R.id.set_about_gr:
			if (!cd.isConnectingToInternet()) {
				alert.showAlertDialog(MySettings.this, getString(R.string.internet_error),
						getString(R.string.internet_error_msg), false);

			} else {
				logger.info("SSD MySettings into About");
				getVersionDialog = ProgressDialog.show(MySettings.this, getString(R.string.please_wait),
						getString(R.string.reading), true);
				// The network request runs off the main thread. Results come back only through
				// versionHandler messages.
				new Thread() {

					@Override
					public void run() {
						try {
							SelectNewPhoneJSONParser jParser = new SelectNewPhoneJSONParser(getApplicationContext());
							json = jParser.getJSONFromUrl(CommonUtilities.LOGIN_API_URL
									+ "/api/support/android/?format=json", MySettings.this);
							logger.info("SSD MySettings into About json: " + json);

							if (json != null) {
								// check your log for json response
								Log.d("SSD", " msg" + json.length());
								try {

									netrworkVersion = json.getString("version");
									// A version that is not numeric throws NumberFormatException.
									// The JSONException catch does not handle it, so after the
									// finally block the outer catch sends a timeout message.
									intNetrworkVersion = Integer.valueOf(netrworkVersion);
									netrworkVersionurl = json.getString("url");
									PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
									now_version = packageInfo.versionCode;
									// For example, installed versionCode 12 and server "13" give
									// 12 < 13, so an update message is sent. With server "12", the
									// else branch sends the no-update message.
									if (now_version < intNetrworkVersion) {
										logger.info("SSD MySettings into About Version update");
										Message message = new Message();
										Bundle bundle = new Bundle();
										bundle.putBoolean("isversionupdate", true);
										bundle.putString("exception", "e");
										message.setData(bundle);
										versionHandler.sendMessage(message);
									} else {
										logger.info("SSD MySettings into About Version No update");
										Message message = new Message();
										Bundle bundle = new Bundle();
										bundle.putBoolean("isversionupnodate", true);
										bundle.putString("exception", "e");
										message.setData(bundle);
										versionHandler.sendMessage(message);
									}

								} catch (JSONException e) {
									logger.warn("SSD MySettings into About Version JsonException: " + e);
									e.printStackTrace();
									// A reply without "version" is read for "error". If "error" is
									// also absent, or is not "timeout", this throws out of the catch
									// and the outer handler sends a timeout message. The finally
									// block still runs first.
									netrworkVersion = json.getString("error");
									if ("timeout".equals(netrworkVersion)) {
										Log.i("SSD", "get timeout");
										Message message = new Message();
										Bundle bundle = new Bundle();
										bundle.putBoolean("istimeout", true);
										bundle.putString("exception", "e");
										message.setData(bundle);
										versionHandler.sendMessage(message);
									} else {
										throw e;
									}
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								} finally {
									// Runs on success, on the timeout reply and before a rethrown
									// exception reaches the outer catch.
									getVersionDialog.dismiss();
								}

							}

						} catch (Exception e) {
							// Any other failure is shown as a timeout.
							logger.warn("SSD MySettings into About Version Exception: " + e);
							Message message = new Message();
							Bundle bundle = new Bundle();
							bundle.putBoolean("istimeout", true);
							bundle.putString("exception", "e");
							message.setData(bundle);
							versionHandler.sendMessage(message);
						}
					}
				}.start();
			}
			break;

		case R.id.about_btn_go_Statement1:
			logger.info("SSD MySettings into 服務條款");
			Intent termsIntent = new Intent();
			termsIntent.setClass(MySettings.this, MySettingsLegal.class);
			Bundle termsBundle = new Bundle();
			// MySettingsLegal reads both extras to fill its title and body.
			termsBundle
					.putString("TAG_USER_TITLE", getString(R.string.my_setting_service_terms_and_conditions));
			termsBundle.putString("TAG_USER_MESSAGE", getString(R.string.Legal_customer_convention_treaty_detail));
			termsIntent.putExtras(termsBundle);
			startActivity(termsIntent);
			break;

		case R.id.about_btn_go_Statement2:
			logger.info("SSD MySettings into 隱私權政策");
			Intent privacyIntent = new Intent();
			privacyIntent.setClass(MySettings.this, MySettingsLegal.class);
			Bundle privacyBundle = new Bundle();
			privacyBundle.putString("TAG_USER_TITLE",
					getString(R.string.my_setting_privacy_policy_and_personal));
			privacyBundle.putString("TAG_USER_MESSAGE", getString(R.string.legal_provisions_detail));
			privacyIntent.putExtras(privacyBundle);
			startActivity(privacyIntent);
			break;

		case R.id.set_about_loginout:
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.remind_setting))
					.setMessage(getString(R.string.leave_the_program_setting))
					.setNegativeButton(getString(R.string.select_old_or_new_exit_no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
					.setPositiveButton(getString(R.string.loging_out_legal_ok2),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									logger.info("SSD MySettings 確定登出");

									// Mode 0 is MODE_PRIVATE. commit() writes the cleared
									// preferences synchronously before the login screen starts.
									SharedPreferences settings = getSharedPreferences("userAutoLogin", 0);
									settings.edit().clear().commit();

									Intent loginIntent = new Intent();
									loginIntent.setClass(MySettings.this, LoginActivity.class);
									startActivity(loginIntent);
									// Finishing removes this screen from the back stack, so back
									// from the login screen does not return here.
									MySettings.this.finish();
								}
							}).show();
			break;

		default:
			break;
		}
	}

	/**
	 * Tells the user the installed version is current.
	 */
	private void noNeedUpdate() {
		callDialog(android.R.drawable.btn_star, R.string.update_version, R.string.update_version_isnew,
				R.string.goto_main_page);
	}

	// 處理版本檢查的結果
	Handler versionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loginTimeOut = msg.getData().getBoolean("istimeout");
			versionNoUpdate = msg.getData().getBoolean("isversionupnodate");
			versionUpdate = msg.getData().getBoolean("isversionupdate");
			login401error = msg.getData().getBoolean("is401Error");

			// The flags are checked in a fixed order: no update, update, timeout, then 401. Only
			// the first true one acts.
			if (versionNoUpdate) {
				noNeedUpdate();
			} else if (versionUpdate) {
				String packageName = getApplicationContext().getPackageName();
				String installName = getPackageManager().getInstallerPackageName(packageName);
				String playStorePackage = "com.android.vending";
				// Apps installed from Google Play are sent to their store page. Any other
				// installer, or none, uses UpdateManager with the download URL built from the
				// server's url field.
				if (playStorePackage.equals(installName)) {
					logger.info("SSD install from google play");
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.lanrovio.slimduet"));
					startActivity(intent);
				} else {
					logger.info("SSD install from install from other");
					mUpdateManager = new UpdateManager(MySettings.this, CommonUtilities.APK_DOWNLOAD_URL
							+ netrworkVersionurl, intNetrworkVersion);
					mUpdateManager.checkUpdateInfo();
				}
			} else if (loginTimeOut) {
				alert.showAlertDialogTimeout(MySettings.this, getString(R.string.login_failed),
						getString(R.string.request_timeout), false);
			} else if (login401error) {
				alert.showAlertDialog3(MySettings.this, getString(R.string.remind),
						getString(R.string.connection_is_expired), false);
			}
		}
	};

}
