/*
 * Downloads one URL to a file for each queued request on the service's worker thread, and reports
 * each stage as a local broadcast that repeats the request's extras. Cancel requests skip the
 * queue: onStartCommand, on the main thread, stores a cancel time per URI in cancelTimes. The
 * worker checks that time before connecting and before writing each chunk. Results come as
 * DOWNLOADING, throttled PROGRESS, then DOWNLOADED, CANCELLED or ERROR; a refused or failed
 * response sends only ERROR.
 */
package com.music.HimmatSandhuSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Every broadcast carries the request's
 * extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.music.HimmatSandhuSongs.FileDownloader.";
	private static final String EXTRA_TIMESTAMP = "com.music.HimmatSandhuSongs.extra.TIMESTAMP";
	/**
	 * Time of the latest CANCEL of each URI: requests of that URI made up to then are dropped.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Seen here on the main thread, so it reaches a download that is running or queued.
		if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
			String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (uri != null) {
				// With no timestamp the cancel covers every request of this URI stamped up to now.
				cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The cancel was already recorded in onStartCommand, so the queued copy has nothing left
		// to do.
		if ((PREFIX + "action.CANCEL").equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// A request without a timestamp counts as 0, so any cancel ever recorded for its URI drops
		// it.
		long requested = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		if (isCancelled(fromUri, requested)) {
			broadcast(intent, "CANCELLED");
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// This call sends the request; codes from 400 up fail, and lower codes go on to read
			// the body.
			int code = connection.getResponseCode();
			if (code >= 400) {
				broadcastError(intent, getString(R.string.download_failed, code + " " + connection.getResponseMessage()));
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (type != null && refused != null) {
				// Parameters are cut off before comparing, so "text/html; charset=utf-8" is
				// checked as text/html, ignoring case.
				String mimeType = type.split(";")[0].trim();
				for (String refusedType : refused) {
					if (refusedType.equalsIgnoreCase(mimeType)) {
						broadcastError(intent, getString(R.string.download_refused_type, mimeType));
						return;
					}
				}
			}
			broadcast(intent, "DOWNLOADING");
			// This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
			// unchanged.
			long total = connection.getContentLength();
			long done = 0;
			long progressTime = 0;
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					// Checked after each read and before writing, so the chunk read after a cancel
					// is never written.
					if (isCancelled(fromUri, requested)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					// At most two progress broadcasts a second, the first one at once.
					long now = System.currentTimeMillis();
					if (now - progressTime >= 500) {
						progressTime = now;
						Intent progress = broadcastIntent(intent, "PROGRESS");
						progress.putExtra("com.music.HimmatSandhuSongs.extra.PROGRESS_BYTES", done);
						progress.putExtra("com.music.HimmatSandhuSongs.extra.TOTAL_BYTES", total);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				// The partial file is deleted and no DOWNLOADED is sent.
				file.delete();
				broadcast(intent, "CANCELLED");
			} else {
				broadcast(intent, "DOWNLOADED");
			}
		} catch (IOException e) {
			// This covers failures opening the file or the connection and failures during reads;
			// the partial file is deleted.
			file.delete();
			broadcastError(intent, getString(R.string.download_failed, e.toString()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * A cancel at or after the request's time drops it: a request stamped 1000 with a cancel at
	 * 1500 is dropped, while a request stamped 2000 still runs.
	 */
	private boolean isCancelled(String uri, long requested) {
		Long cancelTime = uri != null ? cancelTimes.get(uri) : null;
		return cancelTime != null && cancelTime >= requested;
	}

	private Intent broadcastIntent(Intent request, String result) {
		Intent intent = new Intent(PREFIX + "broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every request extra, so receivers can tell which download a broadcast is about.
		intent.putExtras(request);
		return intent;
	}

	private void broadcast(Intent request, String result) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, result));
	}

	private void broadcastError(Intent request, String message) {
		Intent intent = broadcastIntent(request, "ERROR");
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
