package com.music.HimmatSandhuSongs;

/**
 * How a track is played. The ordinal travels as the PLAYER_TYPE extra (STREAM is 0).
 */
public enum PlayerType {
    STREAM
}
