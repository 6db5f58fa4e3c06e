package com.selvatix.gamepad.sdk.shell.task;

class SubmitRunnable implements Runnable {
	final BaseTaskRunner owner;
	final boolean cancelPrevious;
	final int taskId;
	final Loader loader;
	final ResultCallback callback;
	
	SubmitRunnable(BaseTaskRunner owner, boolean cancelPrevious, int taskId, Loader loader, ResultCallback callback) {
		this.owner = owner;
		this.cancelPrevious = cancelPrevious;
		this.taskId = taskId;
		this.loader = loader;
		this.callback = callback;
	}

	@Override
	public void run() {
		try {
			synchronized (owner.tasks) {
				LoadTask task = null;
				
				if (this.cancelPrevious)
					owner.cancelTask(taskId);

				try {
					task = new LoadTask(owner); 
					task.id = taskId;
					task.executeOnExecutor(owner.executor, loader, callback);
				} catch (Exception ex) {
					if (task != null) {
						try {
							synchronized (owner.tasks) {
								owner.tasks.remove(task);
							}
						} catch (Exception ex2) {
						}
					}
				}
			}
		}catch (Throwable t){

		}
	}

}
