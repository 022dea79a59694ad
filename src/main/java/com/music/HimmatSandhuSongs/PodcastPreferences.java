/*
 * Reads the player type from the app's private shared preferences file, where it is kept under the
 * PLAYER_TYPE key as the enum constant's name.
 */
package com.music.HimmatSandhuSongs;

import android.content.Context;
import android.content.SharedPreferences;

public class PodcastPreferences {
    static final String PREFS_NAME = "com.music.HimmatSandhuSongs.PodcastPreferences";
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Any stored string must be a PlayerType constant name, since valueOf rejects every other
        // value.
        return PlayerType.valueOf(prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
