/*
 * Immutable holder for six integer statistics and a description, with empty() handing out one
 * shared all-zero instance; the counts are read as fields, while the description is reached only
 * through getDescription.
 */
package com.music.HimmatSandhuSongs;

/**
 * The statistics of a live stream server's status page. empty() stands for no statistics.
 */
final class PlaylistResult {
    /**
     * Created once when the class loads, so every empty() call returns this same object and
     * reference equality with it holds.
     */
    private static final PlaylistResult EMPTY = new PlaylistResult(0, 0, 0, 0, 0, 0, "");

    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String description;

    PlaylistResult(int online, int currentListeners, int uniqueListeners, int peakListeners,
                   int maxListeners, int bitrate, String description) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    static PlaylistResult empty() {
        return EMPTY;
    }

    /**
     * The song title now playing.
     */
    String getDescription() {
        return description;
    }
}
