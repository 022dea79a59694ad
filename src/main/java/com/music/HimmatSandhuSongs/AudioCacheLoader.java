/*
 * Loads a named cache file in the background and, unless the service is being destroyed, stores
 * the parsed map in AudioCacheService under that name. The outcome goes out as a local broadcast
 * whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. The broadcast carries the file
 * name and the merge-and-delete flag from the request.
 */
package com.music.HimmatSandhuSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files into the static map of {@link AudioCacheService}, under
 * the file's name.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		// A load still running when the service is stopped is dropped.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "ERROR";
		try {
			AudioCacheMap cache = read(this, filename);
			// The file is read in full before this check, so a cancelled load still costs the read
			// but stores nothing.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.putCache(filename, cache);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			//damaged file: ERROR
		}
		Intent broadcast = new Intent("com.music.HimmatSandhuSongs.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
				intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	static AudioCacheMap read(Context context, String filename) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			return AudioCacheMap.read(in);
		} finally {
			in.close();
		}
	}
}
