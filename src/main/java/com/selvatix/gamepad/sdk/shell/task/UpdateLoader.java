package com.selvatix.gamepad.sdk.shell.task;

import com.selvatix.gamepad.sdk.shell.task.update.Step;

class UpdateLoader implements Loader {
	
	final UpdateManager manager;
	
	UpdateLoader(UpdateManager manager) {
		this.manager = manager;
	}

	@Override
	public Object load() {
		Step step = manager.steps.poll();
		if (step != null)
			step.execute();
		else {
			//finished
			if (manager.listener != null)
				manager.listener.onResult(null);
		}
		return null;
	}

}
