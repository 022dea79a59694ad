package com.music.HimmatSandhuSongs;

/**
 * One entry of an {@link AudioCacheMap}.
 */
public class CacheItem {
	public enum DownloadStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	/**
	 * True while the downloaded file is taken to be on storage.
	 */
	public boolean hasFile;
	public DownloadStatus status = DownloadStatus.NONE;
	/**
	 * The file's name in the cache directory, or a full path.
	 */
	public String filePath = "";
	/**
	 * Saved playback position.
	 */
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
