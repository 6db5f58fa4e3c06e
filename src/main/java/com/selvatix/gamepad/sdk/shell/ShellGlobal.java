package com.selvatix.gamepad.sdk.shell;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ShellGlobal {

	public static Context mContext;

	public static void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
