/*
 * Copies five tags out of a MediaMetadataRetriever at construction, so the retriever can be
 * released right after, as StreamInfoTask does in its finally block.
 */
package com.music.HimmatSandhuSongs;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track. Missing tags are null.
 */
class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    /**
     * The retriever needs its data source set before this runs; each field keeps the retriever's
     * raw string, year included.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
