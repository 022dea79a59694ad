package com.music.HimmatSandhuSongs;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoTask, null when they could not be read.
 * A caller overrides either form: onTrackInfo gets them whole, onTrackInfoResult field by field.
 */
interface TrackInfoCallback {
    default void onTrackInfo(TrackInfo info) {
        if (info != null)
            onTrackInfoResult(info.title, info.album, info.artist, info.year);
        else
            onTrackInfoResult(null, null, null, null);
    }

    default void onTrackInfoResult(String title, String album, String artist, String year) {
    }
}
