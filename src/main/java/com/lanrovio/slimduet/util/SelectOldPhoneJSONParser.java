/*
 * Fetches a URL with an HTTP GET that carries the cookies in LoginActivity.mCookie, and returns
 * the reply as a JSON object. If the status is not 200 or the request fails, it returns an error
 * object {"objects":[{"error":code}]} instead. The body is read in full as UTF-8, replaced by an
 * error template chosen by status code, then parsed; text that fails to parse yields the
 * "dataiserror" object. The stream, text and result are static fields, shared by every instance.
 */
package com.lanrovio.slimduet.util;

import android.content.Context;
import android.util.Log;

import com.lanrovio.slimduet.LoginActivity;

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

public class SelectOldPhoneJSONParser {
	
	static InputStream is = null;
	static JSONObject jObj = null;
	static String json = "";
    private Context context;


	public SelectOldPhoneJSONParser(Context context) {
		this.context = context;
	    }
	/**
	 * Returns the server's object on 200; on 401/403, 400/404, 500 and above, or any other status,
	 * returns the matching error object; on any exception, returns the "timeout" object.
	 */
	public JSONObject getJSONFromUrl(String url, Context context) {        			
		
      try {
         	Log.i("SSD", "SSD 執行下載httpclient");
         	HttpParams HttpParameters = new BasicHttpParams();
			// Only the total and per-route pool limits are set on the connection manager here; the
			// connect and socket timeouts bound the request itself.
			ConnManagerParams.setMaxTotalConnections(HttpParameters, CommonUtilities.MAX_TOTAL_CONNECTIONS);
         	
		 
			HttpConnectionParams.setConnectionTimeout(HttpParameters, CommonUtilities.timeoutConnection);
			
			HttpConnectionParams.setSoTimeout(HttpParameters, CommonUtilities.timeoutSocket);
			ConnPerRouteBean connPerRoute = new ConnPerRouteBean(CommonUtilities.MAX_ROUTE_CONNECTIONS);
			ConnManagerParams.setMaxConnectionsPerRoute(HttpParameters, connPerRoute);	
			
         	// Must return a DefaultHttpClient for the cookie-store cast; any other type throws
         	// ClassCastException, which the last catch maps to "timeout".
         	HttpClient httpClient = ConnectionManager.getNewHttpClient(HttpParameters);
         
        
         HttpGet httpGet = new HttpGet(url); 
       
         httpGet.addHeader("User-Agent", "Android");
         ((DefaultHttpClient)httpClient).setCookieStore(LoginActivity.mCookie);
         
         
         HttpResponse httpResponse=httpClient.execute(httpGet);
         int statusCode = httpResponse.getStatusLine().getStatusCode();
         Log.i("SSD", "SSD 執行下載httpclient..."+statusCode);
         HttpEntity httpEntity = httpResponse.getEntity();
         is = httpEntity.getContent();             
               
        // readLine drops line endings, so "\n" is appended back to each line.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
               StringBuilder sb = new StringBuilder();
               String line = null;
               while ((line = reader.readLine()) != null) 
               {
                  sb.append(line + "\n");
               }
               Log.i("SSD", "SSD 取得下載門號的原始json"+sb); 
        json = sb.toString();             

         // Example: 401 gives "401403", 400 gives "dataiserror", 502 gives "serverErroring", and a
         // 3xx or non-200 2xx falls to "timeout".
         if (statusCode ==200){	 
	            json = sb.toString();
         	   
         }  	
         else if (statusCode ==401||statusCode ==403) {
        	 Log.i("SSD", "SSD statusCode ==401||statusCode ==403");
        	 json = "{\"objects\":[{\"error\":\"401403\"}]}";
        	
        	   
         } 
      	 else if (statusCode ==400||statusCode ==404 ) {
      		Log.i("SSD", "SSD statusCode==400||statusCode==404");
      		json = "{\"objects\":[{\"error\":\"dataiserror\"}]}";
      	 }
		   else if (statusCode >=500 ) {
			   Log.i("SSD", "SSD httpstatus500以上");
			   json = "{\"objects\":[{\"error\":\"serverErroring\"}]}";
		   }else{
      		Log.i("SSD", "SSD 跳其他狀態"+statusCode);		
      		json = "{\"objects\":[{\"error\":\"timeout\"}]}";
      	 }

         Log.i("SSD", "SSD  SelectOldPhoneJsonParse"+json);

						
	   }catch(ConnectTimeoutException ex){
		   Log.i("SSD", "SSD ConnectTimeEX");
		   json = "{\"objects\":[{\"error\":\"timeout\"}]}";

	   }catch(SocketTimeoutException ex){
		   	 Log.i("SSD", "SSD SocketTimeoutEx");
			ex.printStackTrace();  	 		 
			json = "{\"objects\":[{\"error\":\"timeout\"}]}";
	}catch (IOException e) {
            e.printStackTrace();
            Log.i("SSD", "SSD IOEX");
            
    			json = "{\"objects\":[{\"error\":\"timeout\"}]}";
			
			
		}catch (Exception e) {
			            json = "{\"objects\":[{\"error\":\"timeout\"}]}";
	}finally {
		// Runs on every path, so the stream is closed before parsing.
		try {
			if (is != null) is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
      
      

       try {
           // The text chosen above must form a JSON object; any other text is reported as
           // "dataiserror", not as the previous call's result.
           jObj = new JSONObject(json);
      } 
      catch(JSONException e) {
         e.printStackTrace();
         // This literal is always valid JSON, so jObj becomes null only if parsing it fails.
         try {
            jObj = new JSONObject("{\"objects\":[{\"error\":\"dataiserror\"}]}");
         } catch (JSONException e1) {
            jObj = null;
         }
      }

   return jObj;
	}	
}
