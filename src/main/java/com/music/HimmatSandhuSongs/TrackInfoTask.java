package com.music.HimmatSandhuSongs;

import android.os.AsyncTask;

/**
 * A track info fetch. The activity keeps the running one so that it can cancel it.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
