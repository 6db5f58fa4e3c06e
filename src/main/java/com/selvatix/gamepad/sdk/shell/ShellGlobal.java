/*
 * Android Application for the shell: on creation it stores itself in the static mContext that
 * other classes read, hands itself to DexLoader, and registers an UpdateManager listener whose
 * only action is to log "kyx_update finished".
 */
package com.selvatix.gamepad.sdk.shell;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selvatix.gamepad.sdk.shell.task.ResultCallback;
import com.selvatix.gamepad.sdk.shell.task.UpdateManager;
import com.selvatix.gamepad.sdk.shell.util.DexLoader;
import com.selvatix.gamepad.sdk.shell.util.ShellLogger;

/**
 * 壳的Application：保存全局Context，启动更新步骤
 */
public class ShellGlobal extends Application {

	public static Context mContext;

	public static void runOnMainThread(Runnable runnable) {
		// Post queues the runnable on the main looper even when called from the main thread, so it
		// never runs inline before this method returns.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		DexLoader.setApplication(this);
		UpdateManager.getInstance().setListener(new ResultCallback() {
			@Override
			public void onResult(Object result) {
				ShellLogger.logInfo("kyx_update finished");
			}
		});
	}
}
