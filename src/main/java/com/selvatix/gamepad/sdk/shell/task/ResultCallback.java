package com.selvatix.gamepad.sdk.shell.task;

public interface ResultCallback<T> {
	public void onResult(T result);
}
