package com.music.HimmatSandhuSongs;

import com.music.HimmatSandhuSongs.CacheItem.DownloadStatus;

/**
 * What clients of {@link AudioCacheService} use of the cache.
 */
public interface AudioCacheApi {
	/**
	 * Downloads the URI into the cache unless it is already there.
	 */
	boolean download(String src);

	/**
	 * Deletes the downloaded file of the URI and resets its entry.
	 */
	boolean deleteDownload(String uri);

	CacheItem getItem(String uri);

	boolean hasEntry(String uri);

	/**
	 * True when the URI has a downloaded file.
	 */
	boolean isCached(String uri);

	/**
	 * Full local path of a URI's file, or of a stored file path.
	 */
	String getPath(String filename);

	interface StatusListener {
		void onStatusChanged(String uri, DownloadStatus newStatus);
	}
}
