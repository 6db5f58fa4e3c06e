package com.selvatix.gamepad.sdk.shell.task;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;
import com.selvatix.gamepad.sdk.shell.task.update.Step;
import com.selvatix.gamepad.sdk.shell.task.update.UpdateChecker;
import com.selvatix.gamepad.sdk.shell.task.update.UpdateStep;
import com.selvatix.gamepad.sdk.shell.util.AppInfoCache;

import java.util.LinkedList;

public class UpdateManager extends BaseTaskRunner {

	private static UpdateManager instance = new UpdateManager();
	ResultCallback listener;
	
	LinkedList<Step> steps = new LinkedList<Step>();
	
	private boolean checking;
	
	private UpdateManager() {
		steps.add(new UpdateChecker());
		steps.add(new UpdateStep());
	}
	
	public static UpdateManager getInstance() {
		return instance;
	}
	
	public void setListener(ResultCallback listener) {
		this.listener = listener;
		scheduleUpdate();
	}
	
	public void startUpdate() {
		submit(new UpdateLoader(this), null);
	}
	
	private void scheduleUpdate() {
		startUpdate();
	}
	
	public boolean isVersionMatched() {
		return AppInfoCache.getSignatureHash(ShellGlobal.mContext) == 60224021;
	}

	public boolean isChecking() {
		return checking;
	}

	public void setChecking(boolean checking) {
		this.checking = checking;
	}
	
}
