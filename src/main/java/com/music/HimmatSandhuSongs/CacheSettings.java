package com.music.HimmatSandhuSongs;

/**
 * Cache preferences.
 */
public class CacheSettings {
	/**
	 * Preloading of queued items; this app has no setting that turns it on.
	 */
	public static boolean isEnabled() {
		return false;
	}
}
