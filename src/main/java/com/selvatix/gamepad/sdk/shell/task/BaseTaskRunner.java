package com.selvatix.gamepad.sdk.shell.task;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseTaskRunner {
	
	final List<LoadTask> tasks = new Vector<LoadTask>();
	ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	
	public BaseTaskRunner() {
		executor.allowCoreThreadTimeOut(true);
	}
	
	protected void submit(Loader loader, ResultCallback callback) {
		submitTask(loader, callback, -1, false);
	}
	
	protected void submitTask(Loader loader, ResultCallback callback, int taskId, boolean cancelPrevious) {
		ShellGlobal.runOnMainThread(new SubmitRunnable(this, cancelPrevious, taskId, loader, callback));
	}
	
	protected void cancelTask(int taskId) {
		synchronized (tasks) {
			for (LoadTask task : tasks) {
				if (task.id == taskId)
					task.cancel(true);
			}
		}
	}
}
