/*
 * Native activity that loads the Qube2 library and, on creation, hands its native side a language
 * code picked from the device's default locale.
 */
package com.dorneTor;

import android.app.NativeActivity;
import android.os.Bundle;

import java.util.Locale;

public class WPActivity extends NativeActivity {
	static {
    	// Runs at class load, so setLanguage is bound before onCreate calls it.
    	System.loadLibrary("Qube2");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	
    	String localeLanguage = Locale.getDefault().getLanguage();
    	// Only "ja" gives 1; "zh" and every other language give 2, e.g. "fr" gives 2.
    	int language = 2;
    	if("ja".equals(localeLanguage))
    		language = 1;
    	else if ("zh".equals(localeLanguage))
    		language = 2;
    	setLanguage(language);
    	
    	
    	
    }
    
    public static native void setLanguage(int language);
}
