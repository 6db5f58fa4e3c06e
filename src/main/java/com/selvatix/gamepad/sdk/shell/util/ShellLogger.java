/*
 * Writes Android log lines whose tag comes from the calling class and whose text is prefixed with
 * the caller's file, line and method. logInfo and logError first format the message printf-style,
 * then printLog reads the stack to find the caller.
 */
package com.selvatix.gamepad.sdk.shell.util;

import android.text.TextUtils;
import android.util.Log;

public class ShellLogger {

	private static void printLog(int level, String info) {
		// Index 2 skips printLog and logInfo or logError, leaving the external caller; calling
		// printLog from any other depth shifts this frame.
		StackTraceElement stackTraceElement = new Throwable().getStackTrace()[2];
		String className = stackTraceElement.getClassName();
		// A caller class com.example.Foo gives the tag "shell_Foo".
		String tag = "shell_" + className.substring(className.lastIndexOf(".") + 1);
		StringBuilder builder = new StringBuilder();
		builder.append("(").append(stackTraceElement.getFileName()) // 文件名
				.append(":").append(stackTraceElement.getLineNumber()) // 行号
				.append(")");
		builder.append("#").append(stackTraceElement.getMethodName()); // 方法名
		builder.append(":")
		.append("[").append(info).append("]");
		// Any level not listed here, such as ASSERT, is dropped without output.
		switch (level) {
		case Log.VERBOSE:
			Log.v(tag, builder.toString());
			break;
		case Log.INFO:
			Log.i(tag, builder.toString());
			break;
		case Log.DEBUG:
			Log.d(tag, builder.toString());
			break;
		case Log.ERROR:
			Log.e(tag, builder.toString());
			break;
		case Log.WARN:
			Log.w(tag, builder.toString());
			break;
		}
		
	}
	
	/**
	 * Null or empty text becomes ""; if String.format rejects the arguments, the unformatted
	 * template is logged instead.
	 */
	private static String formatMessage(String info, Object...args){
		if (!TextUtils.isEmpty(info)) {
			if (args != null && args.length > 0) {
				try {
					info = String.format(info, args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			info = "";
		}
		return info;
	}

	public static void logInfo(String info, Object... args) {
		info = formatMessage(info, args);
		printLog(Log.INFO, info);
	}

	public static void logError(String info, Object... args) {
		info = formatMessage(info, args);
		printLog(Log.ERROR, info);
	}
	
	/**
	 * Goes to standard error through printStackTrace, not through android.util.Log, so it carries
	 * no shell_ tag or caller prefix.
	 */
	public static void logThrowable(Throwable throwable){
		throwable.printStackTrace();
	}

}
