/*
 * Builds a display string from the installed app's version name by looking up the package's own
 * PackageInfo.
 */
package com.lanrovio.slimduet.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanrovio.slimduet.util.UpdateManager;

public class CheckVersion {
	  private Context _context;
	  private String versiontText;
	    
		private UpdateManager mUpdateManager;
		 /**
		  * Starts at 1; CheckVersion2 writes a local of the same name, so this field keeps 1.
		  */
		 private int new_version = 1;
	
	    public CheckVersion(Context _context) {    	
	    	this._context = _context;
	       
	    }
	   
	    public String CheckVersion2(){
	    	PackageManager pm = _context.getPackageManager();		
			try {		
				// Looks up the package by its fixed name with no flags.
				PackageInfo info = pm.getPackageInfo("com.lanrovio.slimduet", 0);
				String now_name = info.versionName;// 版本名
				int new_version = info.versionCode;// 版本號
				versiontText = "Test Versions:" + now_name;
				
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	    	// Returns "Test Versions:" followed by versionName; if the lookup throws, it returns
	    	// the previous result, which is null on the first call.
	    	return versiontText;
	    	
	    }
}
