/*
 * Deletes each given path on a background thread and hands one combined result to the callback on
 * the main thread.
 */
package com.music.HimmatSandhuSongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// The &= keeps the loop going after a failure, so every path is tried; one false makes
			// the whole result false, and no paths at all gives true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
