/*
 * Asks the server for the subscriber's previous download status and reduces the reply to an int
 * code. OTAStatus picks the subscriber id from LoginActivity.subscriberId or, if that is null,
 * from the UserAndSubsciberID preferences, sends a GET with the login session's cookies, reads
 * "status" from a 200 reply, and maps other HTTP statuses and any exception to fixed codes.
 */
package com.lanrovio.slimduet.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanrovio.slimduet.LoginActivity;
import com.lanrovio.slimduet.util.CommonUtilities;
import com.lanrovio.slimduet.util.ConnectionManager;

import java.io.IOException;
import java.net.SocketTimeoutException;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class OTADetector{

	final AlertDialogManager alert = new AlertDialogManager();
	private Context _context;
	/**
	 * Holds the URL built by the last call.
	 */
	private String uri;

	public OTADetector(Context context) {
		this._context = context;

	}

	/**
	 * Returns 1 or 0 for a 200 reply, 401403 for 401 or 403, 400404 for 400 or 404, 500 for any
	 * status of 500 or more, 3 for any other status, and 2 for any exception, including a missing
	 * status field.
	 */
	public int OTAStatus(Context context) {
	    Log.d("TAG", "OTAStatus");
		int value = 0;

		try {
			Log.i("SSD", "執行下載OTA client");

			HttpParams params = new BasicHttpParams();
			ConnManagerParams.setMaxTotalConnections(params, CommonUtilities.MAX_TOTAL_CONNECTIONS); // 设置最大连接数
			ConnManagerParams.setTimeout(params, CommonUtilities.WAIT_TIMEOUT);
			// 設置連接超時和 Socket 超時
			HttpConnectionParams.setConnectionTimeout(params,
					CommonUtilities.timeoutConnection);
			HttpConnectionParams.setSoTimeout(params,
					CommonUtilities.timeoutSocket);
			ConnPerRouteBean connPerRoute = new ConnPerRouteBean(CommonUtilities.MAX_ROUTE_CONNECTIONS); // 每個路由的最大連接數
			ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		
			HttpClient httpclient = ConnectionManager
					.getNewHttpClient(params);

		
			if (LoginActivity.subscriberId != null) {

				uri = CommonUtilities.LOGIN_API_URL + "/api/ssd/subscriber/"
						+ LoginActivity.subscriberId + "/previous_download_status/";
			} else {
				// With no stored id the default "" yields
				// ".../api/ssd/subscriber//previous_download_status/".
				SharedPreferences userAndSubsciberID = context
						.getSharedPreferences("UserAndSubsciberID", 0);

				uri = CommonUtilities.LOGIN_API_URL + "/api/ssd/subscriber/"
						+ userAndSubsciberID.getString("LoginSubscriberId", "")
						+ "/previous_download_status/";
			}
			
			HttpGet httpget = new HttpGet(uri);
			((DefaultHttpClient) httpclient)
			.setCookieStore(LoginActivity.mCookie);
			httpget.addHeader("Content-Type", "application/json");
			httpget.addHeader("User-Agent", "Android");

			HttpResponse response = httpclient.execute(httpget);
			int code = response.getStatusLine().getStatusCode();

			if (code == 200) {
				String readJSONFeed = EntityUtils.toString(response
						.getEntity());
				// 解析 JSON檔
				JSONObject json = new JSONObject(readJSONFeed);
				String status = json.getString("status");
				// Exact, case-sensitive match: "Cancel", "Complete", "Receipt" or "Payment Fail"
				// give 1, while "complete" or any other status gives 0.
				if (status.equals("Cancel") || status.equals("Complete")||status.equals("Receipt")
						|| status.equals("Payment Fail")) {
					value = 1; // true
				} else {
					value = 0; // false
				}

			}
			else if (code == 401 || code == 403) {					
				Log.i("SSD", "SSD OTA 401403");
				value =401403;
			
			} else if (code == 400 || code == 404) {
				Log.i("SSD", "SSD OTA 400404");
				value = 400404;
			} else if (code >= 500) {
				Log.i("SSD", "SSD OTA 500");
				value = 500;
			} else {
				Log.i("SSD", "SSD OTA跳其他狀態" + code);
				value = 3;
			}
			// Reached only after a status has been mapped; the body, when needed, has already been
			// read above.
			httpclient.getConnectionManager().shutdown();

		} catch (ConnectTimeoutException e) {
			Log.i("SSD", "SSD OTADetector ConnectTimeEX");
			value = 2;

		} catch (SocketTimeoutException e) {
			Log.i("SSD", "SSD OTADetector SocketTimeoutEx");
			value = 2;

		} catch (IOException e) {
			e.printStackTrace();
			Log.i("SSD", "SSD OTADetector IOEX");
			value = 2;

		} catch (Exception e) {
			Log.i("SSD", "SSD OTADetector EX");
			value = 2;

		}

		// Logs the final code on every path, including the exception codes.
		Log.i("SSD", "SSD OTA valus :" + value);
		return value;

	}

}
