/*
 * Fetches a JSON document with a GET to a caller-given URL, sending the login session's cookies,
 * and returns it parsed. Any exception, and a 401 or 403 reply, all become the fixed text
 * {"objects":[{"error":"timeout"}]}, so callers check for a single error shape. The stream, the
 * raw text and the parsed result live in static fields, so every instance shares them and each
 * call overwrites them.
 */
package com.lanrovio.slimduet.helper;

import android.content.Context;
import android.util.Log;

import com.lanrovio.slimduet.LoginActivity;
import com.lanrovio.slimduet.util.CommonUtilities;
import com.lanrovio.slimduet.util.ConnectionManager;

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

public class CheckMaqcount {

	private Context context;
	/**
	 * Static, so these three are shared by every instance and every call; each call sets json and
	 * jObj again before returning.
	 */
	static InputStream is = null;
	static JSONObject jObj = null;
	static String json = "";

	public CheckMaqcount(Context _context) {
		this.context = _context;

	}

	public JSONObject getMaqcount(Context context, String apiJSONHost) {

		try {
			Log.i("SSD", "執行下載httpclient");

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
			HttpGet httpGet = new HttpGet(apiJSONHost);
			httpGet.addHeader("User-Agent", "Android");
			((DefaultHttpClient) httpclient).setCookieStore(LoginActivity.mCookie);
			HttpResponse response = httpclient.execute(httpGet);
			// The status is checked only after the whole body has been read, so a 401/403 body is
			// still logged before being replaced below.
			int statusCode = response.getStatusLine().getStatusCode();
			HttpEntity httpEntity = response.getEntity();

			is = httpEntity.getContent();

			// Reads UTF-8 text line by line through an 8-character buffer and rejoins the lines
			// with "\n", so non-empty text always ends in a newline.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			Log.i("SSD", "取得MAQ使用者個資json" + sb);
			json = sb.toString();
			// 401/403 are reported to the caller the same way as a timeout
			if (statusCode == 401 || statusCode == 403) {				
				json = "{\"objects\":[{\"error\":\"timeout\"}]}";
			}

		} catch (ConnectTimeoutException e) {
			Log.i("SSD", "SSD ConnectTimeEX");
			json = "{\"objects\":[{\"error\":\"timeout\"}]}";
		} catch (SocketTimeoutException e) {
			Log.i("SSD", "SSD SocketTimeoutEx");
			e.printStackTrace();
			json = "{\"objects\":[{\"error\":\"timeout\"}]}";
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("SSD", "SSD IOEX");
			json = "{\"objects\":[{\"error\":\"timeout\"}]}";
		} catch (Exception e) {
			json = "{\"objects\":[{\"error\":\"timeout\"}]}";
		} finally {
			try {
				// Closing in finally releases the response stream whether the read succeeded or
				// threw.
				if (is != null) is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// try parse the string to a JSON object
		try {
			// Every path above leaves json set, so this parses either the server text or the
			// timeout text; a reply body that is not valid JSON lands in the catch and yields
			// null.
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			jObj = null;
		}
		// If the text is not valid JSON, the result is null.
		return jObj;
	}
}
