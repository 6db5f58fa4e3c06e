package com.selvatix.gamepad.sdk.shell.task.update;

public interface Step {
	public void execute();
}
