/*
 * Checks with the server whether the current subscriber's check_slot resource answers, using only
 * the HTTP status. UserStatus takes the subscriber id from LoginActivity.subscriberId or, when
 * that is null, from the UserAndSubsciberID preferences, sends a GET with the login session's
 * cookies, and maps the status or any exception to an int code.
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

public class CheckUserStatus {
	/**
	 * Holds the URL built by the last call.
	 */
	private String uri;
	final AlertDialogManager alert = new AlertDialogManager();
	private Context _context;

	public CheckUserStatus(Context _context) {
		Log.d("TAG", "CheckUserStatus");
		this._context = _context;

	}

	/**
	 * Returns 1 for 200, 401403 for 401 or 403, 400404 for 400 or 404, 500 for any status of 500
	 * or more, 3 for any other status (for example 302), and 2 for any exception.
	 */
	public int UserStatus(Context context) {
	    Log.d("TAG", "CheckUserStatus");
		int status = 0;
		
		try {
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

			HttpClient httpclient = ConnectionManager.getNewHttpClient(params);
			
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
			// Shut down right after execute, because only the status line is used and the body is
			// never read.
			httpclient.getConnectionManager().shutdown();
			Log.i("SSD", "SSD 檢查user 網路上狀態" + code);
			if (code == 200) {
				status = 1;
			} else if (code == 401 || code == 403) {
				Log.i("SSD", "SSD code ==401||code ==403");
				status = 401403;
			} else if (code == 400 || code == 404) {
				Log.i("SSD", "SSD code==400||code==404");
				status = 400404;
			} else if (code >= 500) {
				Log.i("SSD", "SSD httpstatus500以上");
				status = 500;
			} else {
				Log.i("SSD", "SSD 跳其他狀態" + code);

				status = 3;
			}

			// Only reached on the success path; exception paths return their code without this
			// log.
			Log.i("SSD", "SSD  SelectOldPhoneJsonParse" + status);
		} catch (ConnectTimeoutException e) {
			Log.i("SSD", "SSD ConnectTimeEX");
			status = 2;

		} catch (SocketTimeoutException e) {
			Log.i("SSD", "SSD SocketTimeoutEx");
			e.printStackTrace();
			status = 2;

		} catch (IOException e) {
			e.printStackTrace();
			Log.i("SSD", "SSD IOEX");
			status = 2;

		} catch (Exception e) {
			Log.i("SSD", "SSD EX");
			status = 2;

		}
		return status;

	}

}
