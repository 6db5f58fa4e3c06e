package com.selvatix.gamepad.sdk.shell.task;

public interface Loader<T> {
	public T load();
}
