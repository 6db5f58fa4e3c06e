package com.dorneTor;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Qube2 game engine, the native library that WPActivity loads and is not rebuilt
 * here: a Robolectric shadow (registered in robolectric.properties) that takes the place of the
 * native setLanguage, records the value and logs it. Robolectric makes the class's
 * System.loadLibrary("Qube2") a no-op.
 */
@Implements(WPActivity.class)
public class ShadowWPActivity extends ShadowNativeActivity {
	public static int language = -1;

	@Implementation
	protected static void setLanguage(int language) {
		ShadowWPActivity.language = language;
		Log.i("Qube2", "setLanguage(" + language + ")");
	}
}
