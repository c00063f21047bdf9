/*
 * Asks the server whether a product still has MSISDN inventory and reduces the reply to an int
 * code. MsisdnAmountStatus builds the product URL, sends a GET with the login session's cookies,
 * reads the "amount" field on a 200 reply, and maps other HTTP statuses and any exception to fixed
 * codes.
 */
package com.lanrovio.slimduet.helper;

import android.content.Context;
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

public class CheckMsisdnAmount {

	final AlertDialogManager alert = new AlertDialogManager();
	private Context _context;

	public CheckMsisdnAmount(Context _context) {
		 Log.d("TAG", "CheckMsisdnAmount");
		 this._context = _context;
	}
	
	/**
	 * Returns 1 when amount is not "0", 0 when it is "0", 400404 for 400 or 404, 500 for any
	 * status of 500 or more, 3 for every other status (401 and 403 included), and 2 for any
	 * exception.
	 */
	public  int MsisdnAmountStatus(String productId,Context context) {
	    Log.d("TAG", "CheckMsisdnAmount");
		int value = 0;
		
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

			HttpClient httpclient = ConnectionManager
					.getNewHttpClient(params);

			// productId is inserted as given; for example "P1" gives LOGIN_API_URL +
			// "/api/queryCustomerInfo/ssd/product/P1/msisdn/inventory/?host=java".
			String apiHost = CommonUtilities.LOGIN_API_URL
					+ "/api/queryCustomerInfo/ssd/product/" + productId
					+ "/msisdn/inventory/?host=java";

			HttpGet httpget = new HttpGet(apiHost);
			
			
			((DefaultHttpClient) httpclient)
			.setCookieStore(LoginActivity.mCookie);
			httpget.addHeader("Content-Type", "application/json");
			httpget.addHeader("User-Agent", "Android");
			HttpResponse response = httpclient.execute(httpget);
			int code = response.getStatusLine().getStatusCode();

			if (code == 200) {
				
				String readJSONFeed = EntityUtils.toString(response
						.getEntity());
				
				JSONObject json = new JSONObject(readJSONFeed);
				// getString throws if the key is absent, which the final catch turns into 2.
				String amount = json.getString("amount");
			
				// Plain text comparison, so "00" or "0.0" count as non-zero and give 1.
				if (!amount.equals("0")) {
					value = 1; // true
				} else {
					value = 0; // false
				}
			}
			 else if (code == 400 || code == 404) {
				Log.i("SSD", "SSD code==400||code==404");
				value = 400404;
			} else if (code >= 500) {
				Log.i("SSD", "SSD httpstatus500以上");
				value = 500;
			} else {
				Log.i("SSD", "SSD 跳其他狀態" + code);
				value = 3;
			}
			// Shuts down the connection manager once the status has been mapped and the body
			// consumed.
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
		Log.i("SSD", "SSD OTA valus :" + value);
		return value;

	}
	

}
