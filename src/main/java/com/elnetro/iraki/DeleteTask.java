/*
 * The delete runs on a worker thread, and the callback runs on the main thread in onPostExecute.
 */
package com.elnetro.iraki;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and hands the outcome to its callback.
 */
class DeleteTask extends AsyncTask<String, Void, Boolean> {
	final DeleteCallback callback;

	DeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	protected final Boolean doInBackground(String... params) {
		// Only the first path is used; a missing file also returns false, which the callback
		// reports as an error.
		return Boolean.valueOf(new File(params[0]).delete());
	}

	protected final void onPostExecute(Boolean deleted) {
		callback.onDeleteFinished(deleted.booleanValue());
	}
}
