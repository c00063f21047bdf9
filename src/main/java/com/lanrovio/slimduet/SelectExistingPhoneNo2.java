/*
 * Shows the top-up plans offered for one product and, when a row is tapped, opens
 * SelectPackageDetail for it. onCreate starts a ProgressTask, which shows a blocking progress
 * dialog. Its doInBackground checks connectivity, fetches the product's top-up JSON for the
 * current language and turns each entry of the "objects" array into a map in contactList.
 * onPostExecute then binds contactList to the list rows. Row clicks read the row's own TextViews
 * back and forward them, together with several extras of the launching Intent, to the detail
 * screen. The launching Intent must carry extras, including TAG_PRODUCT_ID.
 */
package com.lanrovio.slimduet;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanrovio.slimduet.helper.AlertDialogManager;
import com.lanrovio.slimduet.helper.CheckLang;
import com.lanrovio.slimduet.helper.ConnectionDetector;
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

/**
 * Each TAG_ constant is used three ways: as a key in the server JSON, as a key in each contactList
 * map, and as the adapter's "from" column that names the row view it fills.
 */
public class SelectExistingPhoneNo2 extends ListActivity {

	private static final String TAG_OBJECTS = "objects";
	private static final String TAG_USD_PRICE = "usd_price";
	private static final String TAG_TOPUP_NAME = "topup_name";
	private static final String TAG_LOCAL_PRICE = "local_price";
	private static final String TAG_LOCAL_CURRENCY = "local_currency";
	private static final String TAG_DISCOUNT_MESSAGE = "discount_message";
	private static final String TAG_TOPUP_ID = "topup_id";
	private static final String TAG_Rmb_PRICE = "rmb_price";
	private static final String TAG_PRODUCT_IMAGE = "product_image";

	private ImageButton backMainButton;
	private AndroidLogger logger;
	AlertDialogManager alert = new AlertDialogManager();

	/**
	 * The annotation matches the StrictMode call in doInBackground, which only runs on API levels
	 * above 8.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_old_phone_cost);
		ExitApplication.addActivity(this);

		logger = CommonUtilities.logger(getApplicationContext());
		logger.info("SSD SelectExistingPhoneNo2 onCreate ");

		backMainButton = (ImageButton) findViewById(R.id.backMain);
		backMainButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();

			}
		});

		// The task is started once per onCreate; no arguments are passed, so doInBackground's args
		// array is empty.
		new ProgressTask(SelectExistingPhoneNo2.this).execute();

	}

	/**
	 * Loads the list off the UI thread and builds the adapter when done. Any alert raised during
	 * loading is posted to the UI thread with runOnUiThread, because doInBackground runs on a
	 * worker thread.
	 */
	public class ProgressTask extends AsyncTask<String, Void, Boolean> {
		private ListActivity activity;

		private Context context;

		private JSONObject json;

		/**
		 * Set from the "objects" array; reused by the error-handling branch to look for "error"
		 * fields.
		 */
		JSONArray contacts = null;
		/**
		 * Filled only in doInBackground and read in onPostExecute, so the adapter sees the
		 * complete list once loading ends.
		 */
		List<Map<String, Object>> contactList = new ArrayList<Map<String, Object>>();

		private String errorCode;
		private AndroidLogger logger;

		public ProgressTask(ListActivity activity) {
			this.activity = activity;
			context = activity;
			logger = CommonUtilities.logger(getApplicationContext());
			// Built here rather than in onPreExecute so that onPostExecute can always call
			// isShowing on it.
			dialog = new ProgressDialog(context);
			dialog.setCancelable(false);

		}

		/** progress dialog shown while the top-up list is loading. */
		private ProgressDialog dialog;

		protected void onPreExecute() {
			this.dialog.setMessage(getText(R.string.please_wait));
			this.dialog.show();
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// The adapter is set even when loading failed, in which case contactList is empty or
			// holds only the entries parsed before the failure.
			ListAdapter adapter = new SimpleAdapter(activity, contactList,
					R.layout.select_old_phone_cost2, new String[] {
							TAG_USD_PRICE, TAG_TOPUP_NAME,
							TAG_DISCOUNT_MESSAGE, TAG_LOCAL_PRICE,
							TAG_LOCAL_CURRENCY, TAG_TOPUP_ID, TAG_Rmb_PRICE,
							TAG_PRODUCT_IMAGE }, new int[] {
							R.id.Text_usd_price, R.id.Text_topup_name,
							R.id.Text_discount_message, R.id.Text_local_price,
							R.id.Text_local_currency, R.id.Text_topup_id,
							R.id.Text_rmb_price, R.id.Text_product_image });
			setListAdapter(adapter);
			ListView lv = getListView();
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent in = new Intent(getApplicationContext(),
							SelectPackageDetail.class);
					Bundle bundle = new Bundle();

					// The values come from the row's TextViews, not from contactList, so a field
					// reaches the detail screen only if the adapter bound it to a view in
					// select_old_phone_cost2.
					String textUsdPrice = ((TextView) view
							.findViewById(R.id.Text_usd_price)).getText()
							.toString();

					String textTopupName = ((TextView) view
							.findViewById(R.id.Text_topup_name)).getText()
							.toString();

					String textLocalPrice = ((TextView) view
							.findViewById(R.id.Text_local_price)).getText()
							.toString();

					String textLocalCurrency = ((TextView) view
							.findViewById(R.id.Text_local_currency)).getText()
							.toString();

					String textDiscountMessage = ((TextView) view
							.findViewById(R.id.Text_discount_message))
							.getText().toString();

					String textTopupID = ((TextView) view
							.findViewById(R.id.Text_topup_id)).getText()
							.toString();

					String textRmbPrice = ((TextView) view
							.findViewById(R.id.Text_rmb_price)).getText()
							.toString();

					String textProductImage = ((TextView) view
							.findViewById(R.id.Text_product_image)).getText()
							.toString();
					bundle.putString("TAG_TOPUP_ID", textTopupID);
					bundle.putString("TAG_TOPUP_NAME", textTopupName);
					bundle.putString("TAG_TOPUP_DISCOUNT_MESSAGE",
							textDiscountMessage);
					bundle.putString("TAG_LOCAL_PRICE", textLocalPrice);
					bundle.putString("TAG_LOCAL_CURRENCY", textLocalCurrency);
					// An empty image string leaves PRODUCT_IMAGE out of the bundle altogether, so
					// the detail screen sees no such key.
					if (!"".equals(textProductImage)) {
						bundle.putString("PRODUCT_IMAGE", textProductImage);
					}
					// These values are passed through unchanged from the Intent that opened this
					// screen; a missing extra is forwarded as null.
					bundle.putString("TAG_MSISDN",
							getIntent().getExtras().getString("TAG_MSISDN"));
					bundle.putString(
							"TAG_PRODUCT_ID",
							getIntent().getExtras()
									.getString("TAG_PRODUCT_ID"));
					bundle.putString("Text_USD_PRICE", textUsdPrice);
					bundle.putString("TAG_RMB_PRICE", textRmbPrice);
					// The detail screen gets "t" for this path.
					bundle.putString("ACTIVITY_TYPE", "t");
					bundle.putString(
							"TAG_USER_STATUS",
							getIntent().getExtras().getString(
									"User_Status"));

					bundle.putString("User_Name",
							getIntent().getExtras().getString("User_Name"));

					bundle.putString(
							"User_Passwords",
							getIntent().getExtras().getString("User_Passwords"));
					
					in.putExtras(bundle);
					startActivity(in);
					// keep the password out of the logs
					Bundle loggedBundle = new Bundle(bundle);
					loggedBundle.remove("User_Passwords");
					Log.d("SSD", "SSD TOPUP產品列表跳轉至產品資訊頁面 :" + loggedBundle);
					logger.info("SSD SelectExistingPhoneNo2 產品列表跳轉至產品資訊頁面 :"
							+ loggedBundle);
				}
			});

		}

		@Override
		protected Boolean doInBackground(final String... args) {

			logger.info("SSD SelectExistingPhoneNo2 doInBackground ");
			Log.d("SSD", "SSD SelectExistingPhoneNo2 doInBackground ");
			// Levels above 8, that is Gingerbread and later, have StrictMode; the policy built
			// here allows every operation on the calling thread.
			if (android.os.Build.VERSION.SDK_INT > 8) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

			// 網路偵測
			ConnectionDetector cd = new ConnectionDetector(
					getApplicationContext());
			Log.d("SSD", "SSD TOPUP產品列表使用者的網路狀態為 :"
					+ cd.isConnectingToInternet());
			Log.d("SSD", "SSD TOPUP產品列表的userInternetStatus :"
					+ ConnectionDetector.userInternetStatus);
			logger.info("SSD SelectExistingPhoneNo2使用者的網路狀態為 :"
					+ cd.isConnectingToInternet());
			logger.info("SSD SelectExistingPhoneNo2 userInternetStatus :"
					+ ConnectionDetector.userInternetStatus);

			// Check if Internet present
			if (!cd.isConnectingToInternet()) {
				// Internet Connection is not present
				runOnUiThread(new Runnable() {
					public void run() {
						alert.showAlertDialog(SelectExistingPhoneNo2.this,
								getString(R.string.internet_error),
								getString(R.string.internet_error_msg), false);

					}
				});
				return null;
			}

			SelectOldPhoneJSONParser jParser = new SelectOldPhoneJSONParser(
					getApplicationContext());

			Log.d("SSD", "SSD TOPUP產品列表的subscriberId :"
					+ LoginActivity.subscriberId);

			logger.info("SSD SelectExistingPhoneNo2 subscriberId :"
					+ LoginActivity.subscriberId);
			// getting JSON string from URL
			json = jParser
					.getJSONFromUrl(CommonUtilities.LOGIN_API_URL
							+ "/api/ssd/product/"
							+ getIntent().getExtras().getString(
									"TAG_PRODUCT_ID") + "/topup/?lang="
							+ CheckLang.lang(), SelectExistingPhoneNo2.this);
			Log.d("SSD",
					"SSD TOPUP產品列表有連線且有登入並儲存資料"
							+ getIntent().getExtras().getString("TAG_PRODUCT_ID"));

			logger.info("SSD SelectExistingPhoneNo2 URL :"
					+ CommonUtilities.LOGIN_API_URL + "/api/ssd/product/"
					+ getIntent().getExtras().getString("TAG_PRODUCT_ID")
					+ "/topup/?lang=" + CheckLang.lang());

			logger.info("SSD SelectExistingPhoneNo2 json:" + json);

			// 如果server維護中或資料錯誤時
			if (json == null) {
				runOnUiThread(new Runnable() {
					public void run() {
						alert.showAlertDialog(SelectExistingPhoneNo2.this,
								getString(R.string.error_item),
								getString(R.string.json_data_isnull), false);

					}
				});
			} else {
				try {

					contacts = json.getJSONArray(TAG_OBJECTS);
					// With an empty array the loop below does nothing, and the dialog's only
					// button closes the activity.
					if (contacts.length() == 0) {
						// 不提供增值方案
						logger.info("SSD SelectExistingPhoneNo2 不提供增值方案:");
						runOnUiThread(new Runnable() {
							public void run() {
								AlertDialog addUserOk = new AlertDialog.Builder(
										activity).create();
								addUserOk.setTitle(R.string.remind);
								addUserOk
										.setMessage(getString(R.string.topup_data_isnull));
								addUserOk.setCancelable(false);
								addUserOk.setButton(DialogInterface.BUTTON_POSITIVE,
										getString(R.string.legal_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												finish();
											}
										});
								addUserOk.show();

							}
						});
					}
					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);

						// getString throws JSONException when an entry lacks any of these eight
						// keys. The catch below then takes over, and the entries already added
						// stay in contactList.
						String JUsdPrice = c.getString(TAG_USD_PRICE);
						String JTopupName = c.getString(TAG_TOPUP_NAME);
						String JLocalPrice = c.getString(TAG_LOCAL_PRICE);
						String JLocalCurrency = c.getString(TAG_LOCAL_CURRENCY);
						String JdiscountMessage = c
								.getString(TAG_DISCOUNT_MESSAGE);
						String JTopupId = c.getString(TAG_TOPUP_ID);
						String JRmbPrice = c.getString(TAG_Rmb_PRICE);
						String JProductImage = c.getString(TAG_PRODUCT_IMAGE);

						Map<String, Object> map = new HashMap<String, Object>();

						map.put(TAG_USD_PRICE, JUsdPrice);
						map.put(TAG_TOPUP_NAME, JTopupName);
						map.put(TAG_LOCAL_PRICE, JLocalPrice);
						map.put(TAG_LOCAL_CURRENCY, JLocalCurrency);
						map.put(TAG_DISCOUNT_MESSAGE, JdiscountMessage);
						map.put(TAG_TOPUP_ID, JTopupId);
						map.put(TAG_Rmb_PRICE, JRmbPrice);
						map.put(TAG_PRODUCT_IMAGE, JProductImage);

						contactList.add(map);

					}
				} catch (final JSONException e1) {

					// The same array is read again, this time looking for an "error" field in each
					// entry. Each known code ("timeout", "401403", "dataiserror",
					// "serverErroring") picks its own dialog, and any other value shows nothing.
					// With several entries, one dialog can be posted per entry.
					try {
						contacts = json.getJSONArray(TAG_OBJECTS);
						for (int i = 0; i < contacts.length(); i++) {
							JSONObject c = contacts.getJSONObject(i);
							errorCode = c.getString("error");
							if ("timeout".equals(errorCode)) {
								Log.d("SSD", "SSD 門號管理第2頁get timeout");
								logger.warn("SSD SelectExistingPhoneNo2  timeout");
								runOnUiThread(new Runnable() {
									public void run() {

										alert.showAlertDialogTimeout(
												context,
												context.getString(R.string.remind),
												context.getString(R.string.request_timeout),
												false);

									}
								});

							} else if ("401403".equals(errorCode)) {
								Log.d("SSD", "SSD  門號管理第2頁 401");
								logger.warn("SSD SelectExistingPhoneNo2  401");
								runOnUiThread(new Runnable() {
									public void run() {

										alert.showAlertDialog3(
												context,
												context.getString(R.string.internet_error),
												context.getString(R.string.connection_is_expired),
												false);

									}
								});

							} else if ("dataiserror".equals(errorCode)) {
								Log.d("SSD", "SSD  門號管理第2頁 資料錯誤");
								logger.warn("SSD SelectExistingPhoneNo2  dataError");
								runOnUiThread(new Runnable() {
									public void run() {

										alert.showAlertDialog4(
												context,
												context.getString(R.string.internet_error),
												context.getString(R.string.json_data_iserror),
												false);

									}
								});

							} else if ("serverErroring".equals(errorCode)) {
								Log.d("SSD", "SSD  門號管理第2頁 系統維護中");
								logger.warn("SSD SelectExistingPhoneNo2  serverError");
								runOnUiThread(new Runnable() {
									public void run() {

										alert.showAlertDialog2(
												getResources()
														.getDrawable(
																R.drawable.login_error_icon),
												SelectExistingPhoneNo2.this,
												getString(R.string.server_error),
												getString(R.string.server_error_please_wait),
												false);

									}
								});

							}

						}

					} catch (JSONException e) {
						// Reached when the array or an "error" field is missing; the timeout
						// dialog is reused as the fallback message.
						Log.i("SSD", "SSD  門號管理第2頁 取得預設錯誤");
						logger.warn("SSD SelectExistingPhoneNo2  JSONException" + e);
						runOnUiThread(new Runnable() {
							public void run() {

								alert.showAlertDialogTimeout(context,
										context.getString(R.string.remind),
										context.getString(R.string.request_timeout),
										false);

							}
						});

						e.printStackTrace();
					}

				}
			}

			// Every path returns null, so onPostExecute's success argument is never read for a
			// decision.
			return null;
		}
	}
}
