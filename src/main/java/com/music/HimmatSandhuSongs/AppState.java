package com.music.HimmatSandhuSongs;

/**
 * Process-wide answers that are worked out once, such as whether ads are shown.
 */
class AppState {
    boolean initialized;
    boolean adsEnabled;
}
