package com.music.HimmatSandhuSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.music.HimmatSandhuSongs.CacheItem.DownloadStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY is downloaded at
 * PATH (its one action, SET_DOWNLOADED). The results echo the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A request not yet carried out when the service is stopped is dropped.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra("com.music.HimmatSandhuSongs.extra.KEY");
		String result = "ERROR";
		try {
			// The file's map in memory if there is one, so both stay the same.
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				try {
					cache = AudioCacheLoader.read(this, filename);
				} catch (FileNotFoundException e) {
					cache = new AudioCacheMap(null);
				}
			}
			if (cancelled) {
				result = "CANCELLED";
			} else {
				cache.setPath(key, intent.getStringExtra("com.music.HimmatSandhuSongs.extra.PATH"));
				cache.setDownloaded(key, true);
				cache.setStatus(key, DownloadStatus.DOWNLOADED);
				AudioCacheSaver.write(this, filename, cache);
				result = "SAVED";
			}
		} catch (IOException e) {
			//reported as ERROR
		}
		Intent broadcast = new Intent("com.music.HimmatSandhuSongs.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
