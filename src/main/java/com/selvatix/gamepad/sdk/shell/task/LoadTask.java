package com.selvatix.gamepad.sdk.shell.task;

import android.os.AsyncTask;

public class LoadTask extends AsyncTask {

	public int id = -1;
	public boolean running;

	final BaseTaskRunner owner;
	private Loader loader;
	private ResultCallback callback;

	protected LoadTask(BaseTaskRunner owner) {
		this.owner = owner;
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			running = true;
			if (params.length == 2) {
				loader = (Loader) params[0];
				callback = (ResultCallback) params[1];
				if (loader != null)
					return loader.load();
			}
		} catch (Exception ex) {
		}

		return null;
	}
	
	

	@Override
	protected void onPreExecute() {
		try {
			running = false;
			synchronized (owner.tasks) {
				owner.tasks.add(this);
			}
		} catch (Exception ex) {

		}
	}

	@Override
	protected void onCancelled() {
		try {
			running = false;
			synchronized (owner.tasks) {
				owner.tasks.remove(this);
			}
		} catch (Exception ex) {

		}
	}

	@Override
	protected void onPostExecute(Object result) {
		try {
			running = false;
			synchronized (owner.tasks) {
				owner.tasks.remove(this);
			}
			if (callback != null) {
				callback.onResult(result);
			}
		} catch (Exception ex) {

		}
	}

}
