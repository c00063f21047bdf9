/*
 * Three static methods map the device's default locale to strings used elsewhere: a language code,
 * a shop path fragment and a payment language code. Each builds the same language_country key,
 * checks it against zh_CN and then zh_HK or zh_TW, and falls back to an English value for anything
 * else.
 */
package com.lanrovio.slimduet.helper;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

public final class CheckLang {
	
	 /**
	  * Only logs; the context argument is not kept.
	  */
	 public CheckLang(Context _context) {
	        Log.d("TAG", "CheckLang");
	       
	    }
	
	 /**
	  * Maps the default locale's language and country (a script such as zh_TW_#Hant is left out):
	  * zh_CN gives zh_CN, zh_HK and zh_TW both give zh_TW, and every other locale, such as plain zh,
	  * gives en_US.
	  */
	 public static String lang() {
		 String strLang;
	        String loc = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
	        if(loc.toString().equals("zh_CN")){ 	
	        	strLang = "zh_CN";
	        	}
	        else if(loc.toString().equals("zh_HK") || loc.toString().equals("zh_TW") ){			     		                
		        strLang = "zh_TW";
	        }
	        else {
	        	strLang = "en_US";
	        }
	        return strLang;
	        
	    }
	 /**
	  * Uses the same key as lang(): zh_CN gives cn/shop#sim, zh_HK and zh_TW give shop#sim with no
	  * language prefix, and anything else gives en/shop#sim.
	  */
	 public static String webLang() {
		 String strLang; 
	        String loc = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
	        if(loc.toString().equals("zh_CN")){
	        	strLang = "cn/shop#sim";
	            }
	        else if(loc.toString().equals("zh_HK") || loc.toString().equals("zh_TW") )
	        {			     		                
	        	strLang = "shop#sim";
	            }
	            else {
	                strLang = "en/shop#sim";
	                }
	        return strLang;
	        
	    }
/**
 * Differs from lang() only for Hong Kong and Taiwan, which both give zh_HK here instead of zh_TW.
 */
public static String langPayment() {
		 String strLang; 
	        String loc = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
	        if(loc.toString().equals("zh_CN")){
	        	strLang = "zh_CN";
	            }
	        else if(loc.toString().equals("zh_HK") || loc.toString().equals("zh_TW") )
	        {			     		                
	        	strLang = "zh_HK";
	            }
	            else {
	                strLang = "en_US";
	                }
	        return strLang;
	        
	    }

}
