/*
 * Shows the countries that the server lists for the current subscriber, and opens
 * SelectLocalProduct for the one the user taps. Each load runs a ProgressTask, both at start and
 * on every reload tap. The task shows a blocking progress dialog, then on a worker thread builds
 * the nation URL, fetches the JSON and turns it into row maps. Any failure is reported through an
 * alert posted to the UI thread. Its onPostExecute binds the collected rows to the list and
 * installs the click handler that forwards the tapped row's shown values.
 */
package com.lanrovio.slimduet;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanrovio.slimduet.helper.AlertDialogManager;
import com.lanrovio.slimduet.helper.CheckBackKey;
import com.lanrovio.slimduet.helper.CheckLang;
import com.lanrovio.slimduet.helper.ConnectionDetector;
import com.lanrovio.slimduet.util.CommonUtilities;
import com.lanrovio.slimduet.util.SelectNewPhoneJSONParser;
import com.logentries.android.AndroidLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectLocal extends ListActivity {

	
	/**
	 * JSON keys of the nation response. The last three also serve as row map keys and as
	 * SimpleAdapter source names, so renaming one changes both parsing and binding.
	 */
	private static final String TAG_OBJECTS = "objects";
	private static final String TAG_COUNTRY_NAME = "country_name";
	private static final String TAG_MCC = "mcc";
	private static final String TAG_DOWNLOADED = "downloaded";
	
	
	private AndroidLogger logger;

	private ImageButton reloadButton;
	private ProgressTask task;	// the last load, released in onDestroy

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView adds content, otherwise Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_new_phone_no);
		// Inject all activities into ExitApplication
		ExitApplication.addActivity(this);
		// 使用多線程背景跑 網路要求
		task = new ProgressTask(SelectLocal.this);
		// execute calls onPreExecute at once on this UI thread, so the progress dialog is showing
		// before onCreate returns. Only doInBackground runs on a worker thread.
		task.execute();
		logger = CommonUtilities.logger(getApplicationContext());	
		logger.info("SSD SelectLocal onCreate ");
		Log.d("SSD", "SSD SelectLocal onCreate ");
		
		
		reloadButton = (ImageButton) findViewById(R.id.button_reload);
		// Each tap builds a fresh task with its own empty row list and dialog and replaces the
		// reference in task. When it finishes, its rows replace the list's adapter.
		reloadButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{	
				task = new ProgressTask(SelectLocal.this);
				task.execute();
				
			}
		});	
		
		
	}

	/**
	 * Loads the country list once. Results travel through contactList, which onPostExecute binds,
	 * and through alerts that doInBackground posts to the UI thread.
	 */
	public class ProgressTask extends AsyncTask<String, Void, Boolean>
	{

		private ListActivity activity;
		private Context context;
		private String queruNationPath; // 帶入user_intent
		private String errorCode;
		private ProgressDialog dialog;
		private JSONObject json;
		AlertDialogManager alert = new AlertDialogManager();
		private AndroidLogger logger;
		
		

		/**
		 * Needs a live outer SelectLocal. The logger comes from the outer activity's application
		 * context, and the dialog is built against the given activity.
		 */
		public ProgressTask(ListActivity activity)
		{

			

			this.activity = activity;
			logger = CommonUtilities.logger(getApplicationContext());
			// context is the same object as activity, and it is the window the error alerts are
			// shown on.
			context = activity;
			// The dialog cannot be dismissed by the user and stays up until onPostExecute runs (or
			// the screen is destroyed), even when an error alert is shown over it.
			dialog = new ProgressDialog(context);
			dialog.setCancelable(false);

		}

		protected void onPreExecute()
		{

			this.dialog.setMessage(getText(R.string.please_wait));
			this.dialog.show();




		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			// The failure paths in doInBackground only post alerts and return, so they also end
			// here. This is where the dialog of any load that was not cancelled goes away.
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}



			
			// The from keys and to ids pair by position: the flag resource id goes to ImageView01,
			// and the name, downloaded label and mcc go to their text views. After an error
			// contactList holds only the rows added before it, possibly none.
			SimpleAdapter adapter = new SimpleAdapter(activity, contactList,
					R.layout.select_new_phone_no_list, new String[] { "ImageView01",
							TAG_COUNTRY_NAME ,  TAG_DOWNLOADED,
							TAG_MCC },
					new int[] { R.id.ImageView01, R.id.text_display_name ,R.id.Text_downloaded,R.id.Text_mcc });
			setListAdapter(adapter);

			// 取得listview
			// 這段會取出使用者點選的item
			ListView lv = getListView();
			
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
					// The extras are read back from the row's text views, so they carry what is
					// displayed. That means the trimmed name, the mcc, and the localized
					// downloaded label or an empty string rather than the raw true/false value.
					Intent in = new Intent(getApplicationContext(),
							SelectLocalProduct.class);
					Bundle bundle = new Bundle();

					// Getting values from selected ListItem
					String diaplyname = ((TextView) view
							.findViewById(R.id.text_display_name)).getText()
							.toString();
					String downloaded = ((TextView) view
							.findViewById(R.id.Text_downloaded)).getText()
							.toString();
					String mcc = ((TextView) view.findViewById(R.id.Text_mcc))
							.getText().toString();
					
					
					// userStatus is a static field of SelectHistoricalOrNew, read at the moment of
					// the tap rather than when the list loaded.
					bundle.putString("TAG_USER_STATUS", SelectHistoricalOrNew.userStatus);
					bundle.putString("TAG_COUNTRY_NAME", diaplyname);
					bundle.putString("TAG_DOWNLOADED", downloaded);
					bundle.putString("TAG_MCC", mcc);

					in.putExtras(bundle);
					startActivity(in);

				}
			});
			
		}

		/**
		 * Filled only by doInBackground and read by onPostExecute. Each task owns its own list, so
		 * a reload never appends to an earlier load's rows.
		 */
		List<Map<String, Object>> contactList = new ArrayList<Map<String, Object>>();
		JSONArray contacts = null;

		@Override
		protected Boolean doInBackground(String... args)
		{

			// 檢查網路狀態 網路建立器
			ConnectionDetector cd = new ConnectionDetector(getApplicationContext());

			// Json解析器
			SelectNewPhoneJSONParser jParser = new SelectNewPhoneJSONParser(
					getApplicationContext());
			// StrictMode exists from API 9, hence the SDK check. setThreadPolicy applies to the
			// calling thread, so permitAll affects only this worker thread.
			if (android.os.Build.VERSION.SDK_INT > 8)
			{
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
			// 看網路狀態是否有開啟
			if (!cd.isConnectingToInternet())
			{
				// Internet Connection is not present
				SelectLocal.this.runOnUiThread(new Runnable()
				{
					// With no connection nothing is fetched. The alert is posted to the UI thread
					// because a dialog cannot be shown from this worker, and the empty list is
					// still bound afterwards.
					public void run()
					{
						alert.showAlertDialog(SelectLocal.this,
								getString(R.string.remind),
								getString(R.string.internet_error_msg), false);
					}
				});
			}
			else
			{
				
				logger.info("SSD SelectLocal doInBackground userInternetStatus狀態為 :"+ ConnectionDetector.userInternetStatus);
				logger.info("SSD SelectLocal doInBackground subscriberId:" + LoginActivity.subscriberId);
				logger.info("SSD SelectLocal doInBackground 網路狀態為 :" + cd.isConnectingToInternet());
				
				
				
				// The subscriber id held in LoginActivity's static field is preferred. When it is
				// null, the id saved under LoginSubscriberId in private preferences goes into the
				// path instead.
				if (LoginActivity.subscriberId != null)
				{

					queruNationPath ="" + CommonUtilities.LOGIN_API_URL + "/api/ssd/subscriber/" + LoginActivity.subscriberId
							+ "/nation/";
				}
				else
				{
					// 改用已儲存的 subscriber id
					SharedPreferences settingsUserAndSubsciberID = getSharedPreferences(
							"UserAndSubsciberID", Context.MODE_PRIVATE);
					
					queruNationPath ="" + CommonUtilities.LOGIN_API_URL + "/api/ssd/subscriber/"
							+ settingsUserAndSubsciberID.getString("LoginSubscriberId", "") + "/nation/";

				}
				Log.d("SSD", "SSD doInBackground 網路狀態為 :" + cd.isConnectingToInternet());
				Log.d("SSD", "SSD doInBackground subscriberId為 :" + LoginActivity.subscriberId);
				logger.info("SSD SelectLocalURL doInBackground "+ queruNationPath + "?lang=" + CheckLang.lang()); 

				// 從json 解析出國別名稱
				json = jParser
						.getJSONFromUrl(queruNationPath + "?lang=" + CheckLang.lang(), SelectLocal.this);
				logger.info("SSD SelectLocal doInBackground Json "+ json);

				// A null parser result shows the no-data alert. contactList stays empty, so
				// onPostExecute clears the visible list.
				if (json == null)
				{
					SelectLocal.this.runOnUiThread(new Runnable()
					{
						public void run()
						{
							alert.showAlertDialog(SelectLocal.this,
									getString(R.string.error_item),
									getString(R.string.json_data_isnull), false);
						}
					});

				}
				else
				{
					// Each element needs country_name, mcc and downloaded. The first missing key
					// throws and ends the loop, leaving the rows already added in contactList.
					try
					{
						contacts = json.getJSONArray(TAG_OBJECTS);

						// looping through All Contacts
						for (int i = 0; i < contacts.length(); i++)
						{
							JSONObject c = contacts.getJSONObject(i);

							// Storing each json item in variable
							String JCountryName = c.getString(TAG_COUNTRY_NAME);

							String JMcc = c.getString(TAG_MCC);
							String Jdownloaded = c.getString(TAG_DOWNLOADED);

							HashMap<String, Object> map = new HashMap<String, Object>();

							String subStr = JCountryName.trim();
							
							
							// 國旗圖示以 "png" + mcc 命名
							 String flagName="png"+JMcc;
		                    // Flags are looked up by name at run time: mcc 466 gives png466.
		                    // getIdentifier returns 0 when no drawable has that name.
		                    int  countryid=getResources().getIdentifier(flagName,"drawable", getPackageName());
								
			                   String haveDownload="";
		                      // Only the exact string true yields the label. Any other value,
		                      // including True, leaves the label empty.
		                      if(Jdownloaded.equals("true")){
		                    	  haveDownload=getString(R.string.have_downloaded);
		                      }
							
							map.put(TAG_COUNTRY_NAME, subStr);
							map.put(TAG_DOWNLOADED, haveDownload);
							map.put(TAG_MCC, JMcc);
							map.put("ImageView01", countryid);

							contactList.add(map);

						}

					}
					catch (JSONException e)
					{

						// An error reply reuses the objects array but carries an error field
						// instead of country data, which is why the first parse threw. For
						// example, objects [{"error":"timeout"}] fails on country_name and then
						// shows the timeout alert here. Each element is checked, so several error
						// elements post several alerts, and a code not listed below posts none.
						try
						{
							contacts = json.getJSONArray(TAG_OBJECTS);
							// looping through All Contacts
							for (int i = 0; i < contacts.length(); i++)
							{
								JSONObject c = contacts.getJSONObject(i);

								// CheckJsonTimeout
								errorCode = c.getString("error");
								if ("timeout".equals(errorCode))
								{
									Log.i("SSD", "SSD SelectLocal doInBackground get timeout");
									logger.info("SSD SelectLocal doInBackground timeout");
									SelectLocal.this.runOnUiThread(new Runnable()
									{
										public void run()
										{
											alert.showAlertDialogTimeout(context,
													context.getString(R.string.remind),
													context.getString(R.string.request_timeout), false);
										}
									});
								}
								else if ("401403".equals(errorCode))
								{
									Log.i("SSD", "SSD SelectLocal doInBackground 401");
									logger.info("SSD SelectLocal doInBackground 401");
									SelectLocal.this.runOnUiThread(new Runnable()
									{
										public void run()
										{
											alert.showAlertDialog3(
													context,
													context.getString(R.string.internet_error),
													context.getString(R.string.connection_is_expired),
													false);
										}
									});

								}
								else if ("dataiserror".equals(errorCode))
								{
									Log.i("SSD", "SSD SelectLocal doInBackground dataError");

									logger.info("SSD SelectLocal doInBackground dataError");
									SelectLocal.this.runOnUiThread(new Runnable()
									{
										public void run()
										{
											alert.showAlertDialog4(
													context,
													context.getString(R.string.internet_error),
													context.getString(R.string.json_data_iserror),
													false);
										}
									});

								}
								else if ("serverErroring".equals(errorCode))
								{
									Log.i("SSD", "SSD SelectLocal doInBackground serverError");

									logger.info("SSD SelectLocal doInBackground serverError");
									SelectLocal.this.runOnUiThread(new Runnable()
									{
										public void run()
										{
											alert.showAlertDialog2(
													getResources().getDrawable(
															R.drawable.login_error_icon),
													SelectLocal.this,
													getString(R.string.server_error),
													getString(R.string.server_error_please_wait),
													false);
										}
									});

								}
							}

						}
						catch (JSONException e1)
						{
							// Reached when objects is absent or an element has no error field. The
							// user then sees the same timeout alert as for a reported timeout.
							Log.i("SSD", "SSD SelectLocal JsonException " + e1);
							logger.info("SSD SelectLocal JsonException " + e1);
							SelectLocal.this.runOnUiThread(new Runnable()
							{
								public void run()
								{
									alert.showAlertDialogTimeout(context,
											context.getString(R.string.remind),
											context.getString(R.string.request_timeout), false);
								}
							});
							e1.printStackTrace();
						}
					}


				}

			}



			// Always null, and onPostExecute does not read its argument.
			return null;

		}

	}
	
	
	
	

	/**
	 * A task cancelled with true has its worker interrupted and gets onCancelled instead of
	 * onPostExecute, so its rows are never bound. Only the task held in task is cancelled here; a
	 * load started before the latest reload tap is not referenced.
	 */
	@Override
	protected void onDestroy()
	{
		// The load must not keep this screen's dialog, nor show its list on a dead window
		task.cancel(true);
		task.dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// Every key, not only Back, goes to CheckBackKey, and its return value decides whether the
		// event counts as handled. The superclass handler is not called.
		return CheckBackKey.getOnKeyDown(this, keyCode, null);
	}

	
	

}
