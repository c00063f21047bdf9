/*
 * Collects registration details and hands them to VerificationCode. On creation it puts picker
 * dialogs on the form fields and starts readSSDDate, which fetches the user's subscriber record on
 * a worker thread. The worker stores the values in the ssd* fields and posts a flag message to
 * checkMaqHandler, which runs on the UI thread, copies them into the form and enables the
 * resend-email link. Submitting reads every field, validateForm checks them, with stricter rules
 * when the launching intent's TAG_STATUS is "2", and dopost packs them into extras for
 * VerificationCode. The back button and the hardware back key both ask before finishing.
 */
package com.lanrovio.slimduet;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrovio.slimduet.helper.AlertDialogManager;
import com.lanrovio.slimduet.helper.CheckMaqcount;
import com.lanrovio.slimduet.util.CommonUtilities;
import com.lanrovio.slimduet.util.ReSendEmail;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends Activity {
	/**
	 * Seeded with today in onCreate and used as the initial date when onCreateDialog builds the
	 * expiry picker; each date picked there overwrites them. The month is zero-based, as Calendar
	 * returns it.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private ImageButton backImageButton;
	private EditText view_userNameLastName;
	private EditText view_userNameFirstName;
	private EditText view_userEmail;
	private EditText view_userBirth;
	private EditText view_userIdentifier;
	private EditText view_userNationality;
	private EditText view_registerGender;
	private EditText view_userGender;
	private TextView view_resendPassword;
	private EditText view_userExYear;
	/**
	 * Built by onCreateDialog during the first showDialog(2) and null until then; the expiry touch
	 * listener dereferences it right after calling showDialog.
	 */
	private DatePickerDialog datePickerDialog = null;
	protected String myCounrty;
	private Button view_submit;
	/**
	 * Subscriber record values, written by the worker thread in readSSDDate and read by
	 * checkMaqHandler only after the success message arrives.
	 */
	private String ssdfirst_name;
	private String ssdlast_name;
	private String ssdstatus;
	private String ssdprimaryid;
	private String ssdssecodaryid;
	private String ssdbirthsay;
	private String ssdemail;
	private String ssdnationality;
	private String ssdgender;
	private String ssduserExYear;
	private Calendar calendar;
	private ProgressDialog getMaqDialog;
	/**
	 * Performs the request in readSSDDate; its result is treated as a JSON object that may be
	 * null.
	 */
	CheckMaqcount checkMaqcount = new CheckMaqcount(this);
	/**
	 * Latest birthday the birthday picker accepts, set in findViews to 18 years before today.
	 */
	private Calendar maxDate = null;
	/**
	 * Flags copied from the last message checkMaqHandler handled; each message readSSDDate sends
	 * sets only one of them.
	 */
	private boolean maqDownloadSuccess = false;
	private boolean exTimeout = false;
	private boolean ex404Error = false;

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		calendar = Calendar.getInstance(); 
		// Today's date, used as the base for the date limits computed in findViews.
		mYear = calendar.get(Calendar.YEAR); 
		mMonth = calendar.get(Calendar.MONTH); 
		mDay = calendar.get(Calendar.DAY_OF_MONTH); 
		// StrictMode exists only above Froyo; this lets the main thread do anything without
		// StrictMode flagging it.
		if (Build.VERSION. SDK_INT > Build.VERSION_CODES.FROYO) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		setContentView(R.layout.register);
		// Keeps the soft keyboard closed when the screen opens, since the picker-backed fields
		// never need it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ExitApplication.addActivity(this);
		
		// findViews must run before setListener, which attaches listeners to views it looks up;
		// findViews also starts the background read.
		findViews();
		setListener();
	}
	
	private void findViews() {
		view_submit = (Button) findViewById(R.id.registerSubmit);
		view_registerGender = (EditText)findViewById(R.id.registerUserGender);
		view_userNationality = (EditText) findViewById(R.id.registerUserNationality);
		backImageButton = (ImageButton)findViewById(R.id.imagebutton);
		view_userNameLastName = (EditText) findViewById(R.id.registerUserNameLastName);
		view_userExYear = (EditText)findViewById(R.id.registerUserExp);
		view_userNameFirstName = (EditText) findViewById(R.id.registerUserNameFirstName);
		view_userEmail = (EditText) findViewById(R.id.registerUserEmail);
		view_userIdentifier = (EditText) findViewById(R.id.registerUserIdentifier);
		view_userBirth = (EditText) findViewById(R.id.registerUserBirth);
		view_resendPassword = (TextView)findViewById(R.id.resendEmail);
		// The resend-email link stays inert until checkMaqHandler receives a successful download
		// and attaches reSendEmail.
		view_resendPassword.setClickable(false);
		view_resendPassword.setFocusable(false);
		// gen holds the labels shown in the gender dialog; checkMaqHandler puts gen[1] in the
		// field for a "Female" record and gen[0] otherwise. genpost is read at the same index and
		// only logged here.
		final String[] gen = getResources().getStringArray(R.array.gen);
		final String[] genpost=getResources().getStringArray(R.array.genpost);
		/**
		 * 國籍下拉
		 */
		view_userNationality.setLongClickable(false);
		// Each touch turns off text input so the keyboard does not open, and only ACTION_DOWN
		// opens the nationality list; returning false leaves the event to the EditText's own
		// handling.
		view_userNationality.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				view_userNationality.setInputType(InputType.TYPE_NULL);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showListDialog();
				}				
				return false;
			}
		});
		/**
		 * 性別下拉
		 */
		view_registerGender.setLongClickable(false);
		// Same pattern as nationality: the chosen gen label is written to the field as displayed,
		// and submitListener later maps it to "Female" or "Male".
		view_registerGender.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				view_registerGender.setInputType(InputType.TYPE_NULL);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Register.this);
					builder.setTitle(getString(R.string.user_gender_dialog));
					builder.setItems(gen, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							view_registerGender.setText(gen[which]);
							Log.d("SSD", "選到的性別"+genpost[which]);
						}
					});
					builder.create().show();					
				}
				return false;
			}
		});
		
		/**
		 * 使用者生日日曆
		 */
		view_userBirth.setLongClickable(false);
		   // Calendar.set is lenient, so on 29 February with a non-leap target year, e.g. 2024 -
		   // 18 = 2006, the limit becomes 1 March.
		   maxDate = Calendar.getInstance();
		   // latest allowed birthday: 18 years before today
		   maxDate.set(mYear -18, mMonth, mDay);
		   
		view_userBirth.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				view_userBirth.setInputType(InputType.TYPE_NULL);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showBirthDayDialog();
				}				
				return false;
			}
		});
		/**
		 * 有效日期日曆
		 */
		view_userExYear.setLongClickable(false);
		final Calendar minDate = Calendar.getInstance();			
		// Earliest expiry date, six months from today. The month can pass 11 and the lenient
		// Calendar rolls it over: month 10 (November) + 6 = 16 becomes month 4 (May) of the next
		// year.
		minDate.set(mYear, mMonth + 6, mDay);	
		
		// Unlike the other fields, this listener does not test for ACTION_DOWN, so showDialog(2)
		// runs on every touch event; the managed dialog is built once by onCreateDialog and reused
		// after that.
		view_userExYear.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				view_userExYear.setInputType(InputType.TYPE_NULL);
				showDialog(2);				
				// Needs datePickerDialog, which showDialog has just created on the first call;
				// each touch applies the limit again to the cached dialog.
				datePickerDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
				datePickerDialog.setCancelable(false);				
				return false;
			}
		});  
		// Starts the background read last, after every field the handler fills has been looked up.
		readSSDDate();
	}
	
	/**
	 * Opens a new birthday picker on today's date, capped at maxDate so no birthday later than 18
	 * years ago can be picked.
	 */
	protected void showBirthDayDialog() {
		Calendar calender = Calendar.getInstance();
		final int year = calender.get(Calendar.YEAR);
		int month = calender.get(Calendar.MONTH);
		int day = calender.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog birthDayDialog = new DatePickerDialog(this,
				new OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// The picked date is written as year-month-day by setDateFormat.
						view_userBirth.setText(setDateFormat(year, monthOfYear, dayOfMonth));
					}
				}, year, month, day);
		birthDayDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
		birthDayDialog.show();
	}
	
	/**
	 * Shows an indeterminate progress dialog, then fetches the subscriber record on a new thread;
	 * the finally block dismisses the dialog on every exit path, including the early return for a
	 * null result.
	 */
	private void readSSDDate() {
	     getMaqDialog = ProgressDialog.show(
	      Register.this, getString(R.string.please_wait),
	      getString(R.string.reading), true);
	     new Thread() {	      
	      public void run() {   
	       try {
	        String readUserDataURL= "";
	        Log.d("SSD", "SSD MAQ read " + CommonUtilities.LOGIN_API_URL
	          + "/api/lanbemex/MAQ/ssd/user/" + LoginActivity.userId
	          + "/subscriber_data/query?host=java");
	        // When LoginActivity holds neither id in memory, the user id saved under "LoginUserId"
	        // in the "UserAndSubsciberID" preferences goes into the path, or "" if none was saved;
	        // otherwise LoginActivity.userId is used.
	        if (LoginActivity.subscriberId == null && LoginActivity.userId == null)
	        { 
	        SharedPreferences settingsUserAndSubsciberID = getSharedPreferences("UserAndSubsciberID", 0);
	        readUserDataURL = CommonUtilities.LOGIN_API_URL
	         + "/api/lanbemex/MAQ/ssd/user/"
	         + settingsUserAndSubsciberID.getString("LoginUserId", "")
	         + "/subscriber_data/query?host=java";
	        }else 
	        {
	          readUserDataURL = CommonUtilities.LOGIN_API_URL
	            + "/api/lanbemex/MAQ/ssd/user/" + LoginActivity.userId
	            + "/subscriber_data/query?host=java";
	        }    
	        JSONObject userData = checkMaqcount.getMaqcount(Register.this,
	          readUserDataURL);
	      // A null response sends no message, so the form stays empty and the resend link stays
	      // disabled.
	      if (userData == null ) return;
	       try {
	        // A status of "400" also sends no message. Any other record must carry every key read
	        // below, or getString throws and the catch reports a timeout instead of success.
	        if (!"400".equals(userData.getString("status"))) {
	         ssdfirst_name = userData.getString("first_name");
	         ssdlast_name = userData.getString("last_name");
	         ssdemail = userData.getString("email");
	         ssdbirthsay = userData.getString("birthday");
	         ssdgender = userData.getString("gender");
	         ssdnationality = userData.getString("nationality");
	         ssdstatus = userData.getString("status");
	         ssdprimaryid = userData.getString("primary_id");
	         ssduserExYear = userData.getString("primary_eff_date");

	         // The fields are all written before the message is sent, so the handler reads them
	         // only after they are set.
	         Message message = new Message();
	         Bundle bundle = new Bundle();
	         bundle.putBoolean("isMaqDownloadSuccess", true);
	         message.setData(bundle);
	         checkMaqHandler.sendMessage(message);

	        }
	       } catch (JSONException e) {
	        // A missing or malformed key in the record is reported under the isexTimeout flag.
	        Message message = new Message();
	        Bundle bundle = new Bundle();
	        bundle.putBoolean("isexTimeout", true);
	        message.setData(bundle);
	        checkMaqHandler.sendMessage(message);
	        e.printStackTrace();
	       }	     
	      } catch (Exception e) {
	        // Any other failure, such as the request itself throwing, is reported under
	        // is404Error.
	        Message message = new Message();
	        Bundle bundle = new Bundle();
	        bundle.putBoolean("is404Error", true);
	        message.setData(bundle);
	        checkMaqHandler.sendMessage(message);
	        e.printStackTrace();
	       }finally {
	        getMaqDialog.dismiss();
	       }
	      };
	     }.start();
	    }
	
	/**
	 * Created on the UI thread as an activity field, so messages from the worker thread are
	 * handled there and may touch views. getBoolean defaults to false, so only the flag a message
	 * carries reads as true.
	 */
	Handler checkMaqHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			final String[] gen = getResources().getStringArray(R.array.gen);
			final String[] genpost = getResources().getStringArray(R.array.genpost);
			AlertDialogManager alert = new AlertDialogManager();
			
			ex404Error = msg.getData().getBoolean("is404Error");
			maqDownloadSuccess = msg.getData().getBoolean("isMaqDownloadSuccess");
			exTimeout = msg.getData().getBoolean("isexTimeout");
			if (maqDownloadSuccess == true) {
				view_resendPassword.setBackgroundDrawable(getResources().getDrawable(R.drawable.listview_bg));
				view_resendPassword.setClickable(true);
				view_resendPassword.setFocusable(true);
				view_resendPassword.setOnClickListener(reSendEmail);
				
				// Any gender value other than "Female" shows the gen[0] label; ssdgender is always
				// set when success is flagged, so it is not null here.
				if (ssdgender.equals("Female")) {
					view_registerGender.setText(gen[1]);
				}else {
					view_registerGender.setText(gen[0]);
				}
				// The last-name field receives the record's first_name and the first-name field
				// its last_name; dopost swaps them back when it builds the extras.
				view_userNameLastName.setText(ssdfirst_name);
				view_userNameFirstName.setText(ssdlast_name);
				view_userEmail.setText(ssdemail);
				view_userBirth.setText(ssdbirthsay);
				// getString returns JSON null as the text "null", so such values are left out
				// instead of shown.
				if (!("null".equals(ssduserExYear))) {
					view_userExYear.setText(ssduserExYear);
				} 
				if (!("null".equals(ssdprimaryid))) {
					view_userIdentifier.setText(ssdprimaryid);
				} 
				view_userNationality.setText(ssdnationality);

				
			}else if(exTimeout == true) {
				alert.showAlertDialogTimeout(Register.this,
						getString(R.string.remind),
						getString(R.string.request_timeout), false);		
           
			}
		}
	};
	
	
	
	
	private void setListener() {
		view_submit.setOnClickListener(submitListener);
		backImageButton.setOnClickListener(backActivity);
	}
	
	/**
	 * close Activity
	 */
	private OnClickListener backActivity = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(Register.this);
			dialog.setTitle(R.string.remind);
			dialog.setMessage(getString(R.string.maq_message5));
			dialog.setCancelable(false);
			dialog.setPositiveButton(getString(R.string.maq_continue),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog.setNegativeButton(
					getString(R.string.maq_exit),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Register.this.finish();
						}
					});
			dialog.show();
			Log.d("SSD", "SSD backButton");
		}
	};
	
	
	/**
	 * Managed-dialog factory. The only showDialog call here passes 2, so the else branch fills the
	 * expiry date, while id 1 would fill the birthday. The dialog is kept in datePickerDialog so
	 * the caller can set limits on it.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {				
			datePickerDialog = new DatePickerDialog(this, new OnDateSetListener() {					
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				mYear = year;
				mMonth = month;
				mDay = day;
				if (id == 1) {
					view_userBirth.setText(setDateFormat(year, month, day));
				} else {
					view_userExYear.setText(setDateFormat(year, month, day));
				}	
				
			}
		}, mYear, mMonth, mDay);
		
		return datePickerDialog;
	}

	/**
	 * Months arrive zero-based, hence the +1. There is no zero padding, so 1990, 0, 5 becomes
	 * "1990-1-5".
	 */
	private String setDateFormat(int year, int monthOfYear, int dayOfMonth) {
		return (String.valueOf(year) + "-" + String.valueOf(monthOfYear + 1) + "-"+ String.valueOf(dayOfMonth));
	}
	
	private OnClickListener submitListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The field holds a displayed label; it becomes "Female" when it reads the Chinese
			// female label or "Female", and "Male" for anything else, including an empty field.
			String registerGender_stage = view_registerGender.getText().toString();
			String registerGender;
			if (registerGender_stage.equals("女性")|| registerGender_stage.equals("女性")|| registerGender_stage.equals("Female")) {
				registerGender = "Female";
			} else {
				registerGender = "Male";
			}	
			
			String userNameLastName =view_userNameLastName.getText().toString();
				
			String userNameFirstName =view_userNameFirstName.getText().toString(); 
			
			String userEmail = view_userEmail.getText().toString();
			
			String userNationality = view_userNationality.getText().toString();
			
			String userIdentifier = view_userIdentifier.getText().toString();
			
			String userBirth = view_userBirth.getText().toString();
			
			String userExYear = view_userExYear.getText().toString();
			
			// validateForm indexes these by position: 0 first name, 1 birthday, 2 email, 3
			// nationality, 4 identifier, 5 last name, 6 gender, 7 expiry.
			validateForm(userNameFirstName,userBirth,userEmail,
						 userNationality,userIdentifier,userNameLastName,registerGender,userExYear);
		
		}

	};
	
 /**
  * Attached only after a successful download. A well-formed email opens a dialog whose positive
  * button finishes this screen and whose negative button opens ReSendEmail; otherwise a toast asks
  * the user to check the email.
  */
 private OnClickListener reSendEmail = new OnClickListener() {
  
  @Override
  public void onClick(View v) {
   String regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
   if(view_userEmail.getText().toString().matches(regex)){ 
    AlertDialog.Builder dialog = new AlertDialog.Builder(Register.this); 
    dialog.setTitle(R.string.remind);
    dialog.setMessage(getString(R.string.maq_message4));
    dialog.setCancelable(false);
    dialog.setPositiveButton(getString(R.string.new_or_old_exit_no),
      new DialogInterface.OnClickListener() {

       @Override
       public void onClick(DialogInterface dialog, int which) {
        Register.this.finish();
       }
      });
    dialog.setNegativeButton(getString(R.string.legal_ok2),
      new DialogInterface.OnClickListener() {
       
       @Override
       public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Register.this, ReSendEmail.class);  
        startActivity(intent);  
       }
      });
    dialog.show();
    Log.d("SSD", "SSD resendemail");
   } else{   
    Toast.makeText(Register.this, getString(R.string.suggust_check_email), Toast.LENGTH_SHORT).show();
   }
  }
  
 };  
	
	
	/**
	 * Builds two lists: suggest for empty or too-short fields and emailSuggest for an address that
	 * fails the pattern. Both must be empty to go on to dopost; only their lengths are tested, and
	 * their text is never shown.
	 */
	private void validateForm(String...strings) {
		StringBuilder suggest = new StringBuilder();
		StringBuilder emailSuggest = new StringBuilder();
		String status = getIntent().getExtras().getString("TAG_STATUS");
		
		if (strings[0].length()<1) {		
			suggest.append("Check First Name"+"\n");
			
		}
		if (strings[2].length()<1) {
		suggest.append("Check Email"+"\n");
		}
		String regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		if (!strings[2].matches(regex)) {
			Log.d("SSD", "email 格式:"+strings[2].matches(regex));
			emailSuggest.append("Check Email"+"\n");
		}
		if (strings[5].length()<1) {
			suggest.append("Check Last Name"+"\n");
		}
		
		if (strings[3].length()<1) {
			suggest.append("Check Nationality"+"\n");
		}
		// Assumes the launching intent carries extras with TAG_STATUS. When it is "2", the expiry
		// date and identifier are required too.
		if (getIntent().getExtras().getString("TAG_STATUS").equals("2")) {
			if (strings[7].length()<1) {
				suggest.append("CheckExyear"+"\n");
			}
			if (strings[4].length()<1) {
				suggest.append("Check Identifier"+"\n");
			}			
		}
		if (strings[7].length()>3) {
			if (strings[4].length()>1) {
			}else {
			}
		}
		if (strings[4].length()>1) {
			if (strings[7].length()>3) {
			}else {
			}
		}
		
		// A date from setDateFormat has at least eight characters, e.g. "2000-1-1", so shorter
		// text means no birthday was chosen.
		if (strings[1].length()<8) {
			suggest.append("Check userBirth"+"\n");
		}
		if(strings[6] == ""){
			suggest.append("Check Gender"+"\n");
		}
	
		// Every appended entry is longer than one character, so a length of 1 or less means the
		// list has no entries.
		if (suggest.length()<=1&&emailSuggest.length()<=1) {
			dopost(view_userNameFirstName.getText().toString(),view_userNameLastName.getText().toString(),
					view_userEmail.getText().toString(),view_userNationality.getText().toString(),
					view_userIdentifier.getText().toString(),view_userBirth.getText().toString(),
					strings[6].toString(),view_userExYear.getText().toString());			
		}else {
			Log.i("SSD", "SSd  suggest"+suggest.length());
			Log.i("SSD", "SSd  emailSuggest"+emailSuggest.length());
			// Shows the missing-field message when suggest has entries, and the email message only
			// when the email pattern alone failed.
			if (suggest.length()!=0) {
				Toast.makeText(this, this.getText(R.string.suggust_userName), Toast.LENGTH_SHORT).show();	
			}
			if (suggest.length()==0) {
				Toast.makeText(this, this.getText(R.string.suggust_check_email), Toast.LENGTH_SHORT).show();
			}								
		}
	}

	/**
	 * Nationality choices come from R.array.currency, and the tapped entry is written to the field
	 * as shown.
	 */
	protected void showListDialog() {
		final String[] currency = getResources().getStringArray(R.array.currency);
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.user_nationality_dialog));
		builder.setItems(currency, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				view_userNationality.setText(currency[which]);		
			}
		});
		builder.create().show();	
		}
	
	/**
	 * Positions follow the validateForm call: 0 is the first-name field and 1 the last-name field,
	 * stored under usernamelastname and usernamefirstname. Empty identifier or expiry text is
	 * passed as a null extra instead of an empty string.
	 */
	private void dopost(String ... postdatas) {
		Intent intent = new Intent(this,VerificationCode.class);		
		Bundle bundle = new Bundle();
		bundle.putString("usernamefirstname", postdatas[1]);
		bundle.putString("usernamelastname", postdatas[0]);
		bundle.putString("useremail", postdatas[2]);
		bundle.putString("usernationality", postdatas[3]);
		if ("".equals(postdatas[4])) {
			bundle.putString("useridentifier", null);
		}else {
			bundle.putString("useridentifier", postdatas[4]);
		}
		bundle.putString("userbirth", postdatas[5]);
		
		bundle.putString("usergender", postdatas[6]);
		if ("".equals(postdatas[7])) {
			bundle.putString("userexdate", null);
		}else {
			bundle.putString("userexdate", postdatas[7]);
		}
				
		intent.putExtras(bundle);		
		Log.d("TAG", "view_registerGender..."+bundle.toString());
		startActivity(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(Register.this);
			dialog.setTitle(R.string.remind);
			dialog.setMessage(getString(R.string.maq_message5));
			dialog.setCancelable(false);
			dialog.setPositiveButton(getString(R.string.maq_continue),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog.setNegativeButton(
					getString(R.string.maq_exit),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Register.this.finish();
						}
					});
			dialog.show();
			Log.d("SSD", "SSD backButton");
			// the dialog decides whether to leave; don't let the default back handling finish the activity
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
}
