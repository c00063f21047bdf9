/*
 * Downloads a URL with an HTTP GET and turns the reply into a JSON object or a JSON array, using a
 * small error document whenever the status or the request fails. Each method builds its own client
 * settings, sends the cookies in LoginActivity.mCookie, and reads the whole body as UTF-8 text. It
 * then keeps that text or swaps in an error template chosen by status code, and parses the result.
 * Every error template puts an "error" string in the first element of "objects", which is how a
 * failure can be told apart from data. The stream, text and parsed results live in static fields,
 * so every instance and both methods share them.
 */
package com.lanrovio.slimduet.util;

import android.content.Context;
import android.util.Log;

import com.lanrovio.slimduet.LoginActivity;
import com.lanrovio.slimduet.helper.AlertDialogManager;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectNewPhoneJSONParser {


	/**
	 * Static, so one stream slot serves every instance and both methods; the finally blocks close
	 * whatever it holds at that moment.
	 */
	static InputStream is = null;
	static JSONObject jObj = null;
	static JSONObject jObjObjectF = null;
	static JSONArray jObjArray = null;

	/**
	 * Static and shared; each call assigns it on every path, success or exception, before the
	 * parse step reads it.
	 */
	static String json = "";
	private Context context;

	final AlertDialogManager alert = new AlertDialogManager();

	public SelectNewPhoneJSONParser(Context context) {
		this.context = context;
	}

	/**
	 * Returns the parsed body for a 200 reply; otherwise returns an object of the form
	 * {"objects":[{"error":code}]}, where the code is picked from the status or the exception
	 * below.
	 */
	public JSONObject getJSONFromUrl(String url, Context context) {

		try {



			Log.i("SSD", "執行下載httpclient");
			HttpParams HttpParameters = new BasicHttpParams();
			// Pool limits and timeouts come from CommonUtilities; the connect timeout surfaces as
			// ConnectTimeoutException and the socket (read) timeout as SocketTimeoutException,
			// both caught below.
			ConnManagerParams.setMaxTotalConnections(HttpParameters, CommonUtilities.MAX_TOTAL_CONNECTIONS);
			// WAIT_TIMEOUT, 230000 ms, is the longest wait for a free connection from the manager's
			// pool.
			ConnManagerParams.setTimeout(HttpParameters, CommonUtilities.WAIT_TIMEOUT);

			HttpConnectionParams.setConnectionTimeout(HttpParameters, CommonUtilities.timeoutConnection);
			HttpConnectionParams.setSoTimeout(HttpParameters, CommonUtilities.timeoutSocket);
			ConnPerRouteBean connPerRoute = new ConnPerRouteBean(CommonUtilities.MAX_ROUTE_CONNECTIONS);
			ConnManagerParams
					.setMaxConnectionsPerRoute(HttpParameters, connPerRoute);

			// The client must be a DefaultHttpClient for the cookie-store cast below; any other
			// type throws ClassCastException, which the last catch turns into "timeout".
			HttpClient httpClient = ConnectionManager
					.getNewHttpClient(HttpParameters);
			HttpGet httpGet = new HttpGet(url);

			httpGet.addHeader("User-Agent", "Android");
			((DefaultHttpClient) httpClient)
					.setCookieStore(LoginActivity.mCookie);

			// Blocks on the network until the status line and headers arrive.
			HttpResponse httpResponse = httpClient.execute(httpGet);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			Log.i("SSD", "SSD 執行下載httpclient..." + statusCode);
			HttpEntity httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();

			// readLine strips line endings, so each one is put back as "\n"; the body is read in
			// full even when the status is an error.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			Log.i("SSD", "取得原始jsonParse" + sb);
			json = sb.toString();



			// Example: 403 gives "401403", 404 gives "dataiserror", 503 gives "serverErroring",
			// and any other non-200 status, such as 204 or 302, falls through to "timeout".
			if (statusCode == 200) {
				json = sb.toString();

			} else if (statusCode == 401 || statusCode == 403) {
				Log.i("SSD", "SSD statusCode ==401||statusCode ==403");
				json = "{\"objects\":[{\"error\":\"401403\"}]}";

			} else if (statusCode == 400 || statusCode == 404) {
				Log.i("SSD", "SSD statusCode==400||statusCode==404");
				json = "{\"objects\":[{\"error\":\"dataiserror\"}]}";

			} else if (statusCode >= 500) {
				Log.i("SSD", "SSD httpstatus500以上");
				json = "{\"objects\":[{\"error\":\"serverErroring\"}]}";

			} else {

				Log.i("SSD", "SSD 跳其他狀態" + statusCode);
				json = "{\"objects\":[{\"error\":\"timeout\"}]}";
			}

			Log.i("SSD", "SSD  SelectNewPhoneJsonParse" + json);

		} catch (ConnectTimeoutException ex) {
			Log.i("SSD", "SSD ConnectTimeEX");
			json = "{\"objects\":[{\"error\":\"timeout\"}]}";

		} catch (SocketTimeoutException ex) {
			Log.i("SSD", "SSD SocketTimeoutEx");
			ex.printStackTrace();
			json = "{\"objects\":[{\"error\":\"timeout\"}]}";

		} catch (IOException e) {
			e.printStackTrace();
			Log.i("SSD", "SSD IOEX");

			json = "{\"objects\":[{\"error\":\"timeout\"}]}";

		} catch (Exception e) {
			json = "{\"objects\":[{\"error\":\"timeout\"}]}";
			e.printStackTrace();
		} finally {
			// Runs on success and on every failure, so the response stream is closed before
			// parsing starts.
			try {
				if (is != null) is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			// The success body must be a JSON object to parse here; any other text is reported
			// as "dataiserror", not as the previous call's result.
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			// The fallback is a constant, well-formed JSON literal, so the null branch is reached
			// only if that literal itself fails to parse.
			try {
				jObj = new JSONObject("{\"objects\":[{\"error\":\"dataiserror\"}]}");
			} catch (JSONException e1) {
				jObj = null;
			}
		}
		return jObj;

	}

	/**
	 * Same flow as getJSONFromUrl, but the chosen text must be a JSON array; each error template
	 * wraps the object form as the only array element, e.g. a 500 gives
	 * [{"objects":[{"error":"serverErroring"}]}].
	 */
	public JSONArray getJSONFromUrlArray(String url, Context context) {

		try {

			Log.i("SSD", "執行下載httpclient");
			HttpParams HttpParameters = new BasicHttpParams();
			ConnManagerParams.setMaxTotalConnections(HttpParameters, CommonUtilities.MAX_TOTAL_CONNECTIONS);
			ConnManagerParams.setTimeout(HttpParameters, CommonUtilities.WAIT_TIMEOUT);

			HttpConnectionParams.setConnectionTimeout(HttpParameters, CommonUtilities.timeoutConnection);
			HttpConnectionParams.setSoTimeout(HttpParameters, CommonUtilities.timeoutSocket);
			ConnPerRouteBean connPerRoute = new ConnPerRouteBean(CommonUtilities.MAX_ROUTE_CONNECTIONS);
			ConnManagerParams
					.setMaxConnectionsPerRoute(HttpParameters, connPerRoute);

			HttpClient httpClient = ConnectionManager
					.getNewHttpClient(HttpParameters);
			HttpGet httpGet = new HttpGet(url);

			httpGet.addHeader("User-Agent", "Android");
			((DefaultHttpClient) httpClient)
					.setCookieStore(LoginActivity.mCookie);

			HttpResponse httpResponse = httpClient.execute(httpGet);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			HttpEntity httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			Log.i("SSD", "取得FAQ的原始json" + sb);
			json = sb.toString();

			// Same status mapping as the object version; e.g. a 401 yields an array whose single
			// element holds "objects" with error "401403".
			if (statusCode == 200) {
				json = sb.toString();

			} else if (statusCode == 401 || statusCode == 403) {
				Log.i("SSD", "SSD statusCode ==401||statusCode ==403");
				json = "[{\"objects\":[{\"error\":\"401403\"}]}]";

			} else if (statusCode == 400 || statusCode == 404) {
				Log.i("SSD", "SSD statusCode==400||statusCode==404");
				json = "[{\"objects\":[{\"error\":\"dataiserror\"}]}]";

			} else if (statusCode >= 500) {
				Log.i("SSD", "SSD httpstatus500以上");
				json = "[{\"objects\":[{\"error\":\"serverErroring\"}]}]";

			} else {

				Log.i("SSD", "SSD 跳其他狀態" + statusCode);
				json = "[{\"objects\":[{\"error\":\"timeout\"}]}]";
			}

			Log.i("SSD", "SSD  SelectOldPhoneJsonParse" + json);

		} catch (ConnectTimeoutException ex) {
			Log.i("SSD", "SSD ConnectTimeEX");
			json = "[{\"objects\":[{\"error\":\"timeout\"}]}]";

		} catch (SocketTimeoutException ex) {
			Log.i("SSD", "SSD SocketTimeoutEx");
			ex.printStackTrace();
			json = "[{\"objects\":[{\"error\":\"timeout\"}]}]";

		} catch (IOException e) {
			e.printStackTrace();
			Log.i("SSD", "SSD IOEX");

			json = "[{\"objects\":[{\"error\":\"timeout\"}]}]";

		} catch (Exception e) {
			e.printStackTrace();
			Log.i("SSD", "SSD IOEX");
			json = "[{\"objects\":[{\"error\":\"timeout\"}]}]";
		} finally {
			try {
				if (is != null) is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			// Text that is not a JSON array is reported as "dataiserror", not as the previous
			// call's result.
			jObjArray = new JSONArray(json);

		} catch (JSONException e) {
			e.printStackTrace();
			try {
				jObjArray = new JSONArray("[{\"objects\":[{\"error\":\"dataiserror\"}]}]");
			} catch (JSONException e1) {
				jObjArray = null;
			}
		}
		return jObjArray;

	}
}
