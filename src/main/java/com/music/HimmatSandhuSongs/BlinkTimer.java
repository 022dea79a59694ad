package com.music.HimmatSandhuSongs;

import android.os.Handler;

/**
 * Runs a runnable every intervalMillis while running is set. The owner posts task once and sets
 * running; clearing running (or removing task) ends the cycle.
 */
public class BlinkTimer {
    public boolean running;
    public final Handler handler = new Handler();
    public long intervalMillis = 500L;
    public final Runnable task;

    public BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running)
                    handler.postDelayed(this, intervalMillis);
            }
        };
    }
}
