package com.music.HimmatSandhuSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the static map of {@link AudioCacheService} held under a file name to that file of the
 * app's files.
 */
public class AudioCacheSaver extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Started as foreground services, the saver and the updater must go to the foreground at
	 * once. The cache service that starts them has made the "audio_cache" channel.
	 */
	static void goForeground(IntentService service) {
		// The string's id serves as the notification's id.
		service.startForeground(R.string.saving_audio_cache, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.saving_audio_cache))
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.build());
	}

	@Override
	public void onDestroy() {
		// A request not yet carried out when the service is stopped is dropped.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else if (cache != null) {
			try {
				write(this, filename, cache);
				result = "SAVED";
			} catch (IOException e) {
				//reported as ERROR
			}
		}
		Intent broadcast = new Intent("com.music.HimmatSandhuSongs.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			cache.write(out);
		} finally {
			out.close();
		}
	}
}
