/*
 * Asks the server whether the subscriber's slot is full and reduces the reply to an int code.
 * SlotStatus takes the subscriber id from LoginActivity.subscriberId or, if that is null, from the
 * UserAndSubsciberID preferences, sends a GET to check_slot with the login session's cookies,
 * reads "full" on a 200 reply, and maps other statuses and any exception to fixed codes.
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

public class SlotDetector{
	final AlertDialogManager alert = new AlertDialogManager();
	private Context _context;
	/**
	 * Holds the URL built by the last call.
	 */
	private String uri;

	public SlotDetector(Context context) {
		 Log.d("TAG", "SlotDetector");
		this._context = context;
	}
	
	/**
	 * Returns 1 if full is true, 0 otherwise, 401403 for 401 or 403, 400404 for 400 or 404, 500
	 * for any status of 500 or more, 3 for any other status, and 2 for any exception.
	 */
	public int SlotStatus(Context context){
	    Log.d("TAG", "SlotStatus");
		int value = 0;		
		try {
			
			Log.i("SSD", "執行下載SlotHttpClient");
		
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
			
			if(LoginActivity.subscriberId != null)
			{
				uri = CommonUtilities.LOGIN_API_URL + "/api/ssd/subscriber/"
						+ LoginActivity.subscriberId + "/check_slot";
			}
			else 
			{
			    // With no stored id the default "" yields ".../api/ssd/subscriber//check_slot".
			    SharedPreferences userAndSubsciberID = context.getSharedPreferences(
						"UserAndSubsciberID", 0);
			   
		
			uri = CommonUtilities.LOGIN_API_URL + "/api/ssd/subscriber/"
					+ userAndSubsciberID.getString("LoginSubscriberId", "")
					+ "/check_slot";
			}
			
			HttpGet httpget = new HttpGet(uri);
			((DefaultHttpClient) httpclient)
			.setCookieStore(LoginActivity.mCookie);
			httpget.addHeader("Content-Type", "application/json");
			httpget.addHeader("User-Agent", "Android");

			HttpResponse response = httpclient.execute(httpget);
			int code = response.getStatusLine().getStatusCode();
		
			Log.i("SSD", "SSD 檢查slot status" + code);
			// The error statuses are tested before 200, but each status matches only one branch,
			// so the order does not change the result.
			if (code == 401 || code == 403) {					
				Log.i("SSD", "SSD Slot 401403");
				value =401403;
			
			} else if (code == 400 || code == 404) {
				Log.i("SSD", "SSD Slot 400404");
				value = 400404;
			} else {
				if (code == 200) {
					Log.i("SSD", "SSD Slot 200");
					String readJSONFeed = EntityUtils.toString(response
							.getEntity());

					// 解析 JSON檔
					JSONObject json = new JSONObject(readJSONFeed);
					// getString converts a JSON boolean true to "true", so both true and "true"
					// give 1; a missing field throws and gives 2.
					String full = json.getString("full");
					if (full.equals("true")) {
						value = 1; // true
					} else {
						value = 0; // false
					}
					
				} else if (code >= 500) {
					Log.i("SSD", "SSD Slot 500");
					value = 500;
				} else {
					Log.i("SSD", "SSD Slot跳其他狀態" + code);
					value = 3;
				}
			}
			// Shuts down after the body has been read, so the connection is not closed under
			// EntityUtils.toString.
			httpclient.getConnectionManager().shutdown();
			
		} catch (ConnectTimeoutException e) {
			Log.i("SSD", "SSD Slot ConnectTimeEX");
			value = 2;

		} catch (SocketTimeoutException e) {
			Log.i("SSD", "SSD Slot SocketTimeoutEx");
			value = 2;
			

		} catch (IOException e) {
			e.printStackTrace();
			Log.i("SSD", "SSD Slot IOEX");
			value = 2;

		} catch (Exception e) {
			Log.i("SSD", "SSD Slot EX");
			value = 2;

		}
		return value;
		
	}
	
	
}
