/*
 * Shows the detail page for one package or top-up and gates its buy button behind a chain of
 * checks before moving on to SelectPaymentFunction. onCreate resolves the subscriber id and starts
 * ProgressTask. Its doInBackground downloads the picture through getPackageImage and, when
 * ACTIVITY_TYPE is "d", fetches and parses the package list; other types take their text from
 * intent extras. onPostExecute fills the views from that shared state and wires the buy button. A
 * click runs the connectivity and subscriber checks, then, for "d" only, the slot, amount, OTA and
 * buyable-code checks, on a worker thread. Each failure sends one boolean flag to checkBuyHandler,
 * which shows the matching dialog on the UI thread.
 */
package com.lanrovio.slimduet;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.lanrovio.slimduet.helper.AlertDialogManager;
import com.lanrovio.slimduet.helper.CheckLang;
import com.lanrovio.slimduet.helper.CheckMsisdnAmount;
import com.lanrovio.slimduet.helper.CheckUserStatus;
import com.lanrovio.slimduet.helper.ConnectionDetector;
import com.lanrovio.slimduet.helper.OTADetector;
import com.lanrovio.slimduet.helper.SlotDetector;
import com.lanrovio.slimduet.util.AlterDialogForChange;
import com.lanrovio.slimduet.util.CommonUtilities;
import com.lanrovio.slimduet.util.SelectNewPhoneJSONParser;
import com.lanrovio.slimduet.util.UtilsTool;
import com.logentries.android.AndroidLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectPackageDetail extends Activity {

    /**
     * Base of the package query. doInBackground appends the product id, "/package/?lang=" and
     * CheckLang.lang(), so product id "7" yields QUERY_PACKAGE + "7/package/?lang=" followed by
     * the language code.
     */
    private static final String QUERY_PACKAGE = CommonUtilities.LOGIN_API_URL + "/api/ssd/product/";

    /**
     * JSON keys. The response carries its records under "objects", and each record holds the three
     * fields below, which doInBackground reads by these names.
     */
    private static final String TAG_OBJECTS = "objects";
    private static final String TAG_PACKAGE_NAME = "package_name";
    private static final String TAG_PACKAGE_DESCRIPTION = "package_description";
    private static final String TAG_MNO_PRODUCT_URL = "mno_product_url";

    /**
     * Collects the text shown under the product heading. doInBackground appends to it on the
     * worker thread and onPostExecute reads it on the UI thread; AsyncTask makes the background
     * writes visible there.
     */
    private StringBuffer packageNameText;

    /**
     * Set only by getPackageImage, and only when the image request answers 200. On any failure it
     * stays null, so onPostExecute hands null to the ImageView and the picture area shows nothing.
     */
    private Bitmap AdBitmap;

    private ConnectionDetector cd;

    private ImageButton backMainButton;

    /**
     * Taken from LoginActivity's static id when that is set, otherwise from preferences with an
     * empty-string default. The purchase-check thread treats the empty value as missing.
     */
    private String subscriberId;

    /**
     * Holds the "mno_product_url" of the last record parsed, because the loop overwrites it on
     * every record. It stays null when no record parses, which leaves the op_url row unclickable.
     */
    private String JMnoProductUrl;

    /**
     * Assigned only when LoginActivity has no static subscriber id.
     */
    private SharedPreferences settingsUserAndSubsciberID;

    /**
     * Shows the JoinMAQ dialog when the buyable code comes back as 1 or 2.
     */
    AlterDialogForChange joinMember = new AlterDialogForChange();

    /**
     * Shows the alert dialogs raised from doInBackground and from checkBuyHandler.
     */
    AlertDialogManager alert = new AlertDialogManager();

    private AndroidLogger logger;

    private ProgressTask task; // the load, released in onDestroy

    /**
     * The layout must be set before the task is created, because ProgressTask looks up its views
     * with findViewById in its field initializers. If the order were swapped, those fields would
     * be null and onPostExecute would fail.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_new_package_detail);
        ExitApplication.addActivity(this);

        packageNameText = new StringBuffer("");
        logger = CommonUtilities.logger(getApplicationContext());
        logger.info("SSD SelectPackageDetail onCreate ");
        // The in-memory login id takes priority over the stored one. A null static id, for example
        // after the process was recreated, falls back to the value saved under
        // "LoginSubscriberId".
        if (LoginActivity.subscriberId != null) {
            subscriberId = LoginActivity.subscriberId;
        } else {
            settingsUserAndSubsciberID = getSharedPreferences("UserAndSubsciberID", Activity.MODE_PRIVATE);
            subscriberId = settingsUserAndSubsciberID.getString("LoginSubscriberId", "");
        }

        // This activity-level detector is the one onDestroy consults. The check thread writes
        // ProgressTask's own cd field, which shadows this one, so this instance is not replaced.
        cd = new ConnectionDetector(getApplicationContext());

        backMainButton = (ImageButton) findViewById(R.id.backMain);
        // The back arrow only closes this screen. onDestroy then cancels the task and dismisses
        // its dialog.
        backMainButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        // Constructed here, on the main thread and after setContentView. This binds
        // checkBuyHandler to the main looper and lets the view fields resolve.
        task = new ProgressTask(this);
        task.execute();

    }

    /**
     * Loads the page content off the UI thread and owns the buy-button logic. The String
     * parameters are unused, and doInBackground returns null, which onPostExecute does not read.
     */
    public class ProgressTask extends AsyncTask<String, Void, Boolean> {


        /**
         * Result flags for checkBuyHandler. handleMessage overwrites all of them on every message;
         * each sender puts a single key, so the keys it did not set read back as false.
         */
        private boolean ex404Error = false;
        private boolean figError = false;
        private boolean ex401Error = false;
        private boolean slotError = false;
        private boolean amountError = false;
        private boolean otaError = false;
        private boolean m1Error = false;
        private boolean m2Error = false;
        private boolean otherError = false;
        private boolean serverError = false;
        private boolean exnetError = false;

        /**
         * These lookups run when the task object is built. They depend on onCreate having already
         * inflated select_new_package_detail.
         */
        TextView textView = (TextView) findViewById(R.id.contentDetail);
        TextView opURL = (TextView) findViewById(R.id.op_url);
        TextView opTitle = (TextView) findViewById(R.id.textView1);
        TextView effectiveAmountContext = (TextView) findViewById(R.id.effective_amount_context);
        TextView textViewDetailProductName = (TextView) findViewById(R.id.textView_detail_productname);
        TextView myUSD = (TextView) findViewById(R.id.text_my_usd);
        TextView myRMB = (TextView) findViewById(R.id.text_my_rmb);


        ImageView ImageViewPackage = (ImageView) findViewById(R.id.packageImageView);

        private String JPackageDescription;
        private String JPackageName;

        /**
         * dialog covers the initial load. getDoidDialog covers the purchase checks and is
         * dismissed in the check thread's finally block.
         */
        private ProgressDialog dialog;
        private ProgressDialog getDoidDialog;

        private Context context;
        private Activity activity;
        /**
         * Shadows the activity's cd inside this task. The check thread assigns a fresh detector to
         * this field before testing connectivity.
         */
        protected ConnectionDetector cd;
        /**
         * In the top-up path these are filled in doInBackground; in the "d" path onPostExecute
         * reads them from extras itself.
         */
        private String localCurrency;
        private String localname;
        Button mButton = (Button) findViewById(R.id.button1);
        /**
         * Makes the buy button clickable again. The purchase-check thread posts it to the UI
         * thread, the only one that may change views.
         */
        private final Runnable enableButton = new Runnable() {
            public void run() {
                mButton.setClickable(true);
            }
        };
        /**
         * The four checkers are built once per task with the application context. Their blocking
         * calls run only on the check thread.
         */
        SlotDetector checkSlot = new SlotDetector(SelectPackageDetail.this.getApplicationContext());
        OTADetector checkOTAStatus = new OTADetector(SelectPackageDetail.this.getApplicationContext());
        CheckMsisdnAmount checkMsisdnAmount = new CheckMsisdnAmount(SelectPackageDetail.this.getApplicationContext());
        CheckUserStatus checkUserStatus = new CheckUserStatus(SelectPackageDetail.this.getApplicationContext());
        /**
         * Parsed response of the package query; null when the parser returned nothing.
         */
        private JSONObject json;
        /**
         * The "error" value of the record currently being examined in the fallback parse.
         */
        private String errorCode;
        private String localPrice;
        /**
         * The "objects" array. The fallback parse reads it again to look for error records.
         */
        JSONArray contacts = null;


        private AndroidLogger logger;

        /**
         * The loading dialog cannot be cancelled, so it stays up until onPostExecute (or onDestroy)
         * dismisses it.
         */
        public ProgressTask(Activity activity) {
            this.activity = activity;
            this.context = activity;
            // Uses the application context, like the activity's logger, so logging does not hold
            // this task's activity.
            logger = CommonUtilities.logger(getApplicationContext());
            dialog = new ProgressDialog(context);
            dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. The dialog cannot be cancelled, so it
            // blocks the page until onPostExecute or onDestroy dismisses it.
            dialog.setMessage(getText(R.string.please_wait));
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(final String... args) {
            // Blocking download of the product picture. Its URL is GET_IMAGE_API with the
            // PRODUCT_IMAGE extra appended; the connect and read timeouts of 10 seconds each bound
            // how long this step can take.
            getPackageImage(CommonUtilities.GET_IMAGE_API + getIntent().getExtras().getString("PRODUCT_IMAGE"));


            // "d" loads the package list from the server. Any other ACTIVITY_TYPE is treated as a
            // top-up and built entirely from intent extras without a network call.
            if (getIntent().getExtras().getString("ACTIVITY_TYPE").equals("d")) {
                SelectNewPhoneJSONParser jParser = new SelectNewPhoneJSONParser(
                        getApplicationContext());

                json = jParser.getJSONFromUrl(QUERY_PACKAGE + getIntent().getExtras().getString("TAG_PRODUCT_ID") + "/package/?lang=" + CheckLang.lang(), SelectPackageDetail.this);
                logger.info("SSD 下載詳細產品資訊 json : " + json);

                // With no JSON the page still loads but packageNameText stays empty. The alert is
                // posted through runOnUiThread because this code runs on the worker thread.
                if (json == null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            alert.showAlertDialog(SelectPackageDetail.this, getString(R.string.error_item), getString(R.string.json_data_isnull), false);
                        }
                    });

                } else {
                    // Each record appends "name:description" plus two newlines. Records A/a and
                    // B/b give "A:a\n\nB:b\n\n". An empty array appends nothing. If a later record
                    // throws, the text from earlier records stays in packageNameText.
                    try {
                        contacts = json.getJSONArray(TAG_OBJECTS);
                        for (int i = 0; i < contacts.length(); i++) {
                            JSONObject c = contacts.getJSONObject(i);

                            Log.d("SSD", "SSD 下載詳細產品資訊.." + contacts);
                            logger.info("SSD 下載詳細產品資訊.." + contacts);

                            JPackageName = c.getString(TAG_PACKAGE_NAME);
                            JPackageDescription = c
                                    .getString(TAG_PACKAGE_DESCRIPTION);
                            JMnoProductUrl = c.getString(TAG_MNO_PRODUCT_URL);

                            packageNameText.append(JPackageName + ":"
                                    + JPackageDescription + "\n" + "\n");
                        }
                    } catch (JSONException e) {

                        // A record without the package fields is retried as an error record
                        // carrying an "error" code. The four known codes each post their own
                        // dialog; an unknown code posts nothing, and the page loads with whatever
                        // text was collected.
                        try {
                            contacts = json.getJSONArray(TAG_OBJECTS);
                            for (int i = 0; i < contacts.length(); i++) {
                                JSONObject d = contacts.getJSONObject(i);
                                errorCode = d.getString("error");
                                if ("timeout".equals(errorCode)) {
                                    Log.d("SSD", "SSD 詳細資訊頁get timeout");
                                    logger.warn("SSD 下載詳細產品資訊 timeout");
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            alert.showAlertDialogTimeout(context, context.getString(R.string.remind), context.getString(R.string.request_timeout), false);
                                        }
                                    });
                                } else if ("401403".equals(errorCode)) {
                                    Log.d("SSD", "SSD  詳細資訊頁 401");
                                    logger.warn("SSD 下載詳細產品資訊 401403");
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            alert.showAlertDialog3(context, context.getString(R.string.internet_error), context.getString(R.string.connection_is_expired), false);
                                        }
                                    });

                                } else if ("dataiserror".equals(errorCode)) {
                                    Log.i("SSD", "SSD  詳細資訊頁 資料錯誤");
                                    logger.warn("SSD 下載詳細產品資訊 dataError");
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            alert.showAlertDialog4(context, context.getString(R.string.internet_error), context.getString(R.string.json_data_iserror), false);
                                        }
                                    });

                                } else if ("serverErroring".equals(errorCode)) {
                                    Log.d("SSD", "SSD 詳細資訊頁 系統維護");
                                    logger.warn("SSD 下載詳細產品資訊 serverError");
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            alert.showAlertDialog2(getResources().getDrawable(R.drawable.login_error_icon), SelectPackageDetail.this,
                                                    getString(R.string.server_error),
                                                    getString(R.string.server_error_please_wait), false);
                                        }
                                    });
                                }
                            }
                        } catch (JSONException ec) {
                            // Reached when the array is missing or a record has no "error" key
                            // either. That case reuses the timeout dialog.
                            Log.d("SSD", "SSD 取得預設的錯誤");
                            logger.warn("SSD 下載詳細產品資訊 例外錯誤");
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    alert.showAlertDialogTimeout(context, context.getString(R.string.remind), context.getString(R.string.request_timeout), false);
                                }
                            });
                            ec.printStackTrace();
                        }

                    }
                }
            } else {
                // Top-up text is the name and discount message on two lines, with no colon, unlike
                // the "d" format.
                JPackageName = getIntent().getExtras().getString("TAG_TOPUP_NAME");
                JPackageDescription = getIntent().getExtras().getString("TAG_TOPUP_DISCOUNT_MESSAGE");
                packageNameText.append(JPackageName + "\n"
                        + JPackageDescription);

                localPrice = getIntent().getExtras().getString("TAG_LOCAL_PRICE");
                localCurrency = getIntent().getExtras().getString("TAG_LOCAL_CURRENCY");
            }

            // The Boolean result is not used.
            return null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Guarded so that a dialog already dismissed elsewhere is not dismissed again.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }


            // FIT_XY stretches the picture to the view's bounds whatever its aspect ratio.
            ImageViewPackage.setScaleType(ScaleType.FIT_XY);
            ImageViewPackage.setImageBitmap(AdBitmap);

            Log.d("SSD", "SSD 產品資訊圖片設定結束");
            logger.info("SSD SelectPackageDetail  產品資訊圖片設定結束 ");

            // Both price extras are shown for either activity type.
            myUSD.setText(getIntent().getExtras().getString("Text_USD_PRICE"));
            myRMB.setText(getIntent().getExtras().getString("TAG_RMB_PRICE"));


            // Same branch test as doInBackground, so the views match the text that was built.
            if (getIntent().getExtras().getString("ACTIVITY_TYPE").equals("d")) {
                Log.d("SSD", "SSD 產品資訊 動作為 Download");
                logger.info("SSD SelectPackageDetail   產品資訊動作為 Download ");
                textView.setText(getString(R.string.about_my_product) + "\n" + packageNameText);
                // Price and currency are concatenated with no separator, so "10" and "USD" display
                // as "10USD".
                localPrice = getIntent().getExtras().getString("TAG_LOCAL_PRICE");
                localCurrency = getIntent().getExtras().getString("TAG_LOCAL_CURRENCY");
                localname = getIntent().getExtras().getString("TAG_PRODUCT_NAME");
                opTitle.setText(R.string.title_package_information);
                textViewDetailProductName.setText(localname);
                effectiveAmountContext.setText(localPrice + localCurrency);
                // Starts grey and inactive; only a usable URL below swaps in the list background
                // and a click handler.
                opURL.setBackgroundColor(Color.parseColor("#66C2C2C2"));
                // The URL must be non-null and at least three characters long. "", "ab" and a null
                // left by a failed parse all take the non-clickable branch.
                if (JMnoProductUrl != null && JMnoProductUrl.length() > 2) {
                    opURL.setClickable(true);
                    opURL.setFocusable(true);
                    opURL.setBackgroundDrawable(getResources().getDrawable(R.drawable.listview_bg));
                    Log.d("SSD", "SSD  產品資訊抓到的JMnoProductUrl..." + JMnoProductUrl);
                    logger.info("SSD SelectPackageDetail  產品資訊抓到的JMnoProductUrl..." + JMnoProductUrl);
                    opURL.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Any exception from parsing the URI or starting the viewer falls back
                            // to opening a fixed address instead.
                            try {
                                Uri uri = Uri.parse(JMnoProductUrl);
                                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(i);

                            } catch (Exception e) {
                                String url = "https://www.vendor.example/";
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                            }
                        }
                    });
                } else {
                    opURL.setClickable(false);
                    opURL.setFocusable(false);
                    opURL.setBackgroundColor(Color.parseColor("#66C2C2C2"));
                }

            } else {
                // The top-up page has no operator link, so the row is removed from the layout
                // rather than disabled.
                Log.d("SSD", "SSD 產品資訊動作為 TOPUP");
                logger.info("SSD SelectPackageDetail   產品資訊動作為 TOPUP ");
                opTitle.setText(R.string.topup_information);
                textView.setText(getString(R.string.about_my_product) + "\n" + packageNameText);
                effectiveAmountContext.setText(localPrice + localCurrency);
                localname = getIntent().getExtras().getString("TAG_TOPUP_NAME");
                textViewDetailProductName.setText(localname);
                opURL.setVisibility(View.GONE);
            }

            // The listener is attached once, when the load finishes, so the button does nothing
            // before the page content is shown.
            mButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isFastDoubleClick filters rapid repeat taps. The button is also made
                    // unclickable until the check thread posts enableButton.
                    if (!UtilsTool.isFastDoubleClick()) {
                        mButton.setClickable(false);
                        // Checks run only for TAG_USER_STATUS "true"; other values skip the whole
                        // purchase flow.
                        if (getIntent().getExtras().getString("TAG_USER_STATUS").equals("true")) {
                            // An indeterminate progress dialog that stays up while the worker
                            // thread runs. It is closed by the finally block below.
                            getDoidDialog = ProgressDialog.show(
                                    SelectPackageDetail.this,
                                    getString(R.string.please_wait),
                                    getString(R.string.reading), true);
                            // The checkers block on network calls, so they run on this thread.
                            // Views are touched only through runOnUiThread or checkBuyHandler.
                            new Thread() {
                                public void run() {
                                    try {
                                        Log.d("SSD", "SSD 產品資訊使用者目前身分 :" + getIntent().getExtras().getString("TAG_USER_STATUS"));
                                        Log.d("SSD", "SSD 產品資訊使用者的subscriberId :" + LoginActivity.subscriberId);
                                        Log.d("SSD", "SSD 產品資訊使用者的subscriberIdfig.." + subscriberId);

                                        logger.info("SSD SelectPackageDetail  產品資訊使用者目前身分 :" + getIntent().getExtras().getString("TAG_USER_STATUS"));
                                        logger.info("SSD SelectPackageDetail  產品資訊使用者的subscriberId :" + LoginActivity.subscriberId);
                                        logger.info("SSD SelectPackageDetail  產品資訊使用者的subscriberId Memory:" + subscriberId);
                                        cd = new ConnectionDetector(getApplicationContext());
                                        // With no connection the button is re-enabled at once and
                                        // only the network flag is sent.
                                        if (!cd.isConnectingToInternet()) {
                                            runOnUiThread(enableButton);
                                            Log.d("SSD", "SSD 產品資訊 連線出現問題");
                                            logger.info("SSD SelectPackageDetail  產品資訊產品資訊 連線出現問題");
                                            Message message = new Message();
                                            Bundle data = new Bundle();
                                            data.putBoolean("isnetError", true);
                                            message.setData(data);
                                            checkBuyHandler.sendMessage(message);
                                            return;
                                        }

                                        // subscriberId is filled in onCreate from the static login id or
                                        // from preferences with an empty-string default, so an
                                        // empty id counts as missing too.
                                        if (subscriberId == null || subscriberId.isEmpty()) {
                                            Log.d("SSD", "SSD 產品資訊 使用者的subscriberIdfig為空的" + subscriberId);
                                            logger.info("SSD SelectPackageDetail  產品資訊使用者的subscriberIdfig為空的" + subscriberId);
                                            Message message = new Message();
                                            Bundle data = new Bundle();
                                            data.putBoolean("isfigError", true);
                                            message.setData(data);
                                            checkBuyHandler.sendMessage(message);
                                            return;
                                        }


                                        // The four server checks run in the order slot, amount,
                                        // OTA, then buyable code, and only for the "d" type. A
                                        // top-up goes straight from the id check to the payment
                                        // screen.
                                        if (getIntent().getExtras().getString("TAG_USER_STATUS").equals("true")
                                                && getIntent().getExtras().getString("ACTIVITY_TYPE").equals("d")) {
                                            Log.d("SSD", "SSD 產品資訊準備檢查使用者slot 空間");
                                            logger.info("SSD SelectPackageDetail 產品資訊準備檢查使用者slot 空間");
                                            // Re-enables the button before the blocking call, so a
                                            // failed check leaves it usable again.
                                            runOnUiThread(enableButton);
                                            // Results map to flags as follows: 0 to isslotError,
                                            // 400404 to is404Error, 401403 to is401Error, 500 to
                                            // isserverError, and 2 or 3 to isotherError. Any other
                                            // value passes on to the amount check.
                                            int SlotStatusValue = checkSlot.SlotStatus(SelectPackageDetail.this);
                                            if (SlotStatusValue == 0) {
                                                logger.info("SSD SelectPackageDetail 產品資訊準備檢查使用者slot 空間 => 空間已滿");
                                                Message message = new Message();
                                                Bundle data = new Bundle();
                                                data.putBoolean("isslotError", true);
                                                message.setData(data);
                                                checkBuyHandler.sendMessage(message);
                                                return;
                                            } else if (400404 == SlotStatusValue) {
                                                logger.info("SSD SelectPackageDetail 產品資訊準備檢查使用者slot 空間 => 400404");
                                                Message message = new Message();
                                                Bundle data = new Bundle();
                                                data.putBoolean("is404Error", true);
                                                message.setData(data);
                                                checkBuyHandler.sendMessage(message);
                                                return;
                                            } else if (401403 == SlotStatusValue) {
                                                Log.d("SSD", "SSD 產品資訊取得使用者Slot401403");
                                                logger.info("SSD SelectPackageDetail 產品資訊準備檢查使用者slot 空間 => 401403");
                                                Message message = new Message();
                                                Bundle data = new Bundle();
                                                data.putBoolean("is401Error", true);
                                                message.setData(data);
                                                checkBuyHandler.sendMessage(message);
                                                return;
                                            } else if (500 == SlotStatusValue) {
                                                logger.info("SSD SelectPackageDetail 產品資訊準備檢查使用者slot 空間 =>500");
                                                Message message = new Message();
                                                Bundle data = new Bundle();
                                                data.putBoolean("isserverError", true);
                                                message.setData(data);
                                                checkBuyHandler.sendMessage(message);
                                                return;
                                            } else if (2 == SlotStatusValue || 3 == SlotStatusValue) {
                                                logger.info("SSD SelectPackageDetail 產品資訊準備檢查使用者slot 空間 =>例外錯誤");
                                                Message message = new Message();
                                                Bundle data = new Bundle();
                                                data.putBoolean("isotherError", true);
                                                message.setData(data);
                                                checkBuyHandler.sendMessage(message);
                                                return;
                                            }
                                        }

                                        if (getIntent().getExtras().getString("TAG_USER_STATUS").equals("true")
                                                && getIntent().getExtras().getString("ACTIVITY_TYPE").equals("d")) {
                                            Log.d("SSD", "SSD 產品資訊準備取得產品庫存的狀態");
                                            logger.info("SSD 產品資訊準備取得產品庫存的狀態");
                                            runOnUiThread(enableButton);
                                            // Same mapping as the slot check, with 0 meaning
                                            // isamountError. There is no 401403 branch here, so
                                            // that value passes on to the OTA check.
                                            int msisdnAmountStatus = checkMsisdnAmount.MsisdnAmountStatus(getIntent().getExtras().getString("TAG_PRODUCT_ID"), SelectPackageDetail.this);
                                            if (msisdnAmountStatus == 0) {
                                                Log.d("SSD", "SSD 產品資訊取得產品庫存為0的訊息");
                                                logger.info("SSD 產品資訊準備取得產品庫存的狀態 ==> 庫存為0");
                                                Message message = new Message();
                                                Bundle data = new Bundle();
                                                data.putBoolean("isamountError", true);
                                                message.setData(data);
                                                checkBuyHandler.sendMessage(message);
                                                return;
                                            } else if (400404 == msisdnAmountStatus) {
                                                Log.d("SSD", "SSD 產品資訊取得產品庫存為400404");
                                                logger.info("SSD 產品資訊準備取得產品庫存的狀態 ==> 400404");
                                                Message message = new Message();
                                                Bundle data = new Bundle();
                                                data.putBoolean("is404Error", true);
                                                message.setData(data);
                                                checkBuyHandler.sendMessage(message);
                                                return;
                                            } else if (500 == msisdnAmountStatus) {
                                                Log.d("SSD", "SSD 產品資訊取得產品庫存為500");
                                                logger.info("SSD 產品資訊準備取得產品庫存的狀態 ==> 500");
                                                Message message = new Message();
                                                Bundle data = new Bundle();
                                                data.putBoolean("isserverError", true);
                                                message.setData(data);
                                                checkBuyHandler.sendMessage(message);
                                                return;
                                            } else if (2 == msisdnAmountStatus || 3 == msisdnAmountStatus) {
                                                Log.d("SSD", "SSD 產品資訊取得產品庫存為timeout");
                                                logger.info("SSD 產品資訊準備取得產品庫存的狀態 例外錯誤");
                                                Message message = new Message();
                                                Bundle data = new Bundle();
                                                data.putBoolean("isotherError", true);
                                                message.setData(data);
                                                checkBuyHandler.sendMessage(message);
                                                return;
                                            }
                                        }

                                        if (getIntent().getExtras().getString("TAG_USER_STATUS").equals("true")
                                                && getIntent().getExtras().getString("ACTIVITY_TYPE").equals("d")) {
                                            Log.d("SSD", "SSD 產品資訊準備取得OTA的狀態");
                                            logger.info("SSD 產品資訊準備取得OTA的狀態");
                                            runOnUiThread(enableButton);
                                            // Same mapping as the slot check, with 0 meaning
                                            // isotaError. Unlisted values let the flow continue to
                                            // the buyable-code check.
                                            int OTAStatusValue = checkOTAStatus.OTAStatus(SelectPackageDetail.this);
                                            if (OTAStatusValue == 0) {
                                                Log.d("SSD", "SSD 產品資訊取得OTA下載中的訊息");
                                                logger.info("SSD 產品資訊準備取得OTA的狀態 ==> OTAing");
                                                Message message = new Message();
                                                Bundle data = new Bundle();
                                                data.putBoolean("isotaError", true);
                                                message.setData(data);
                                                checkBuyHandler.sendMessage(message);
                                                return;
                                            } else if (400404 == OTAStatusValue) {
                                                Log.d("SSD", "SSD 產品資訊取得使用者OTA400404");
                                                logger.info("SSD 產品資訊準備取得OTA的狀態 ==> 400404");
                                                Message message = new Message();
                                                Bundle data = new Bundle();
                                                data.putBoolean("is404Error", true);
                                                message.setData(data);
                                                checkBuyHandler.sendMessage(message);
                                                return;
                                            } else if (401403 == OTAStatusValue) {
                                                Log.d("SSD", "SSD 產品資訊取得使用者OTA401403");
                                                logger.info("SSD 產品資訊準備取得OTA的狀態 ==> 401403");
                                                Message message = new Message();
                                                Bundle data = new Bundle();
                                                data.putBoolean("is401Error", true);
                                                message.setData(data);
                                                checkBuyHandler.sendMessage(message);
                                                return;
                                            } else if (500 == OTAStatusValue) {
                                                Log.d("SSD", "SSD 產品資訊取得使用者OTA 系統維護");
                                                logger.info("SSD 產品資訊準備取得OTA的狀態 ==> 500");
                                                Message message = new Message();
                                                Bundle data = new Bundle();
                                                data.putBoolean("isserverError", true);
                                                message.setData(data);
                                                checkBuyHandler.sendMessage(message);
                                                return;
                                            } else if (2 == OTAStatusValue || 3 == OTAStatusValue) {
                                                Log.d("SSD", "SSD 產品資訊取得使用者OTA timeout");
                                                logger.info("SSD 產品資訊準備取得OTA的狀態 ==> 例外錯誤");
                                                Message message = new Message();
                                                Bundle data = new Bundle();
                                                data.putBoolean("isotherError", true);
                                                message.setData(data);
                                                checkBuyHandler.sendMessage(message);
                                                return;
                                            }
                                        }

                                        if (getIntent().getExtras().getString("TAG_USER_STATUS").equals("true")
                                                && getIntent().getExtras().getString("ACTIVITY_TYPE").equals("d")) {

                                            runOnUiThread(enableButton);
                                            String bayableNO = getIntent().getExtras().getString("TAG_USER_BUYABLE");
                                            Log.i("SSD", "SSD 產品資訊 取得MAQ bayableNo.." + bayableNO);
                                            logger.info("SSD  產品資訊 取得MAQ bayableNo.." + bayableNO);
                                            // parseInt runs before the "0" comparison, so a
                                            // non-numeric code throws and reaches the catch below
                                            // as isotherError. "1" gives ism1Error, "2" gives
                                            // ism2Error, "5" hits the default, and "00" parses to
                                            // 0 but fails the string test, so it also lands in the
                                            // default.
                                            final int intBayableNo = Integer.parseInt(bayableNO);
                                            // Any buyable code other than "0" blocks the purchase
                                            if (!bayableNO.equals("0")) {
                                                switch (intBayableNo) {
                                                    case 1: {
                                                        Message message1 = new Message();
                                                        Bundle bun1 = new Bundle();
                                                        bun1.putBoolean("ism1Error", true);
                                                        message1.setData(bun1);
                                                        checkBuyHandler.sendMessage(message1);
                                                        return;
                                                    }
                                                    case 2: {
                                                        Message message2 = new Message();
                                                        Bundle bun2 = new Bundle();
                                                        bun2.putBoolean("ism2Error", true);
                                                        message2.setData(bun2);
                                                        checkBuyHandler.sendMessage(message2);
                                                        return;
                                                    }
                                                    default: {
                                                        Message message3 = new Message();
                                                        Bundle bun3 = new Bundle();
                                                        bun3.putBoolean("isotherError", true);
                                                        message3.setData(bun3);
                                                        checkBuyHandler.sendMessage(message3);
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                        // Every check passed. Both branches open
                                        // SelectPaymentFunction; the "d" bundle also carries
                                        // TAG_PRODUCT_ID, which the top-up bundle leaves out.
                                        Log.d("SSD", "SSD 此用戶可以正常購買");
                                        logger.info("SSD  產品資訊此用戶可以正常購買");
                                        runOnUiThread(enableButton);
                                        if (getIntent().getExtras()
                                                .getString("ACTIVITY_TYPE")
                                                .equals("d")) {
                                            Intent intent = new Intent(getApplicationContext(), SelectPaymentFunction.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("Text_USD_PRICE", getIntent().getExtras().getString("Text_USD_PRICE"));
                                            bundle.putString("ACTIVITY_TYPE", getIntent().getExtras().getString("ACTIVITY_TYPE"));
                                            bundle.putString("TAG_PRODUCT_ID", getIntent().getExtras().getString("TAG_PRODUCT_ID"));
                                            bundle.putString("TAG_TOPUP_ID", getIntent().getExtras().getString("TAG_TOPUP_ID"));
                                            bundle.putString("TAG_MSISDN", getIntent().getExtras().getString("TAG_MSISDN"));
                                            bundle.putString("TAG_RMB_PRICE", getIntent().getExtras().getString("TAG_RMB_PRICE"));

                                            bundle.putString("User_Name", getIntent().getExtras().getString("User_Name"));
                                            bundle.putString("User_Passwords", getIntent().getExtras().getString("User_Passwords"));
                                            intent.putExtras(bundle);
                                            // Logs only the key names of the forwarded bundle, not
                                            // its values.
                                            logger.info("SSD  產品資訊此用戶可以正常購買bundle:" + bundle.keySet());
                                            startActivity(intent);
                                        } else {
                                            Intent intent = new Intent(getApplicationContext(), SelectPaymentFunction.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("Text_USD_PRICE", getIntent().getExtras().getString("Text_USD_PRICE"));
                                            bundle.putString("ACTIVITY_TYPE", getIntent().getExtras().getString("ACTIVITY_TYPE"));
                                            bundle.putString("TAG_RMB_PRICE", getIntent().getExtras().getString("TAG_RMB_PRICE"));
                                            bundle.putString("TAG_TOPUP_ID", getIntent().getExtras().getString("TAG_TOPUP_ID"));
                                            bundle.putString("TAG_MSISDN", getIntent().getExtras().getString("TAG_MSISDN"));
                                            bundle.putString("User_Name", getIntent().getExtras().getString("User_Name"));
                                            bundle.putString("User_Passwords", getIntent().getExtras().getString("User_Passwords"));
                                            intent.putExtras(bundle);
                                            logger.info("SSD  產品資訊此用戶可以正常購買bundle:" + bundle.keySet());
                                            startActivity(intent);

                                        }

                                    } catch (final Exception e) {
                                        // Any exception in the chain, including a failed parseInt,
                                        // is reported through the same isotherError dialog as an
                                        // unexpected status.
                                        logger.info("SSD  產品資訊 ==> 例外錯誤");
                                        Message message = new Message();
                                        Bundle data = new Bundle();
                                        data.putBoolean("isotherError", true);
                                        message.setData(data);
                                        checkBuyHandler.sendMessage(message);
                                        e.printStackTrace();
                                    } finally {
                                        // finally also runs on the early returns above, so the
                                        // progress dialog closes on every exit path.
                                        getDoidDialog.dismiss();
                                    }
                                }
                            }.start();

                        }
                    }
                }
            });

        }

        /**
         * Created while ProgressTask is constructed in onCreate, so it binds to the main looper
         * and handleMessage can show dialogs.
         */
        Handler checkBuyHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // getBoolean returns false for absent keys, so each flag reflects only the current
                // message.
                ex404Error = msg.getData().getBoolean("is404Error");
                exnetError = msg.getData().getBoolean("isnetError");
                figError = msg.getData().getBoolean("isfigError");
                ex401Error = msg.getData().getBoolean("is401Error");
                slotError = msg.getData().getBoolean("isslotError");
                amountError = msg.getData().getBoolean("isamountError");
                otaError = msg.getData().getBoolean("isotaError");
                m1Error = msg.getData().getBoolean("ism1Error");
                m2Error = msg.getData().getBoolean("ism2Error");
                otherError = msg.getData().getBoolean("isotherError");
                serverError = msg.getData().getBoolean("isserverError");

                // The first true flag in this order picks the dialog. With one key per message,
                // exactly one branch runs.
                if (ex404Error) {
                    alert.showAlertDialog(SelectPackageDetail.this, getString(R.string.remind), getString(R.string.json_data_iserror), false);
                } else if (exnetError) {
                    alert.showAlertDialog(SelectPackageDetail.this, getString(R.string.remind), getString(R.string.internet_error_msg), false);
                } else if (figError) {
                    // A missing subscriber id shows the same expired-connection dialog as
                    // is401Error.
                    alert.showAlertDialog3(SelectPackageDetail.this, getString(R.string.internet_error), getString(R.string.connection_is_expired), false);
                } else if (serverError) {
                    alert.showAlertDialog4(context, context.getString(R.string.internet_error), context.getString(R.string.server_error_please_wait), false);
                } else if (ex401Error) {
                    alert.showAlertDialog3(SelectPackageDetail.this, getString(R.string.internet_error), getString(R.string.connection_is_expired), false);
                } else if (slotError) {
                    alert.showAmountAlertDialog(SelectPackageDetail.this, getString(R.string.remind), getString(R.string.slot_is_error), false);
                } else if (amountError) {
                    alert.showAmountAlertDialog(SelectPackageDetail.this, getString(R.string.remind), getString(R.string.sold_out), false);
                } else if (otaError) {
                    alert.showAlertDialog(SelectPackageDetail.this, getString(R.string.remind), getString(R.string.ota_is_error), false);
                } else if (m1Error) {
                    // The last argument passed to JoinMAQ, "1" or "2", matches the buyable code
                    // that triggered it.
                    joinMember.JoinMAQ(SelectPackageDetail.this, getString(R.string.remind), getString(R.string.fix_primary_id), "1");
                } else if (m2Error) {
                    joinMember.JoinMAQ(SelectPackageDetail.this, getString(R.string.remind), getString(R.string.fix_secondary_id), "2");
                } else if (otherError) {
                    // isotherError covers statuses 2 and 3, unknown buyable codes and exceptions
                    // thrown in the check thread.
                    alert.showAlertDialogTimeout(SelectPackageDetail.this, getString(R.string.remind), getString(R.string.request_timeout), false);
                }
            }
        };

    }



    /**
     * Runs on the task's worker thread and blocks while it works. It writes AdBitmap only on a 200
     * response; decodeStream returns null for data it cannot decode, which leaves the picture
     * empty.
     */
    public void getPackageImage(String url) {
        Log.i("SSD", "SSD Detail開始抓圖片");
        logger.info("SSD 下載詳細產品圖片");
        HttpURLConnection httpConn = null;
        try {
            // A malformed address throws MalformedURLException, an IOException, and is handled by
            // the IOException branch below.
            URL urlConn = new URL(url);
            URLConnection conn = urlConn.openConnection();
            httpConn = (HttpURLConnection) conn;

            httpConn.setConnectTimeout(10000);
            httpConn.setReadTimeout(10000);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream inputStream = httpConn.getInputStream();
                Log.d("SSD", "SSD Detail開始抓圖片成功");
                logger.info("SSD 下載詳細產品圖片==> 成功");
                AdBitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }
        } catch (SocketTimeoutException e) {
            Log.i("SSD", "SSD Detail圖片SocketTimeout");
            logger.warn("SSD 下載詳細產品圖片==> SocketTimeout");
            e.printStackTrace();
        } catch (IOException e) {
            Log.i("SSD", "SSD Detail圖片IoException");
            logger.warn("SSD 下載詳細產品圖片==>IoException");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i("SSD", "SSD Detail圖片Exception");
            logger.warn("SSD 下載詳細產品圖片Exception ==>" + e);
            e.printStackTrace();
        } finally {
            // httpConn stays null if the connection was never opened, hence the check before
            // disconnect.
            if (httpConn != null) httpConn.disconnect();
        }

    }


    @Override
    protected void onDestroy() {
        // Recycles the picture only when a bitmap was decoded and the activity's detector still
        // reports a connection.
        if (cd.isConnectingToInternet() && AdBitmap != null) {
            AdBitmap.recycle();
            System.gc();
        }
        System.gc();
        // The load must not keep this screen's dialog, nor fill the page on a dead window
        task.cancel(true);
        // Dismisses the loading dialog directly, because a cancelled task never reaches the
        // dismiss in onPostExecute.
        task.dialog.dismiss();
        super.onDestroy();
    }

}
