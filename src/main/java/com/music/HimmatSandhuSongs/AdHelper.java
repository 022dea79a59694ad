package com.music.HimmatSandhuSongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Readies a screen's ad layout for the ad network. With no ad provider the layout is hidden, so
 * the screen shows no empty ad space.
 */
final class AdHelper {
    private static WeakReference<Activity> lastActivity;
    private static WeakReference<LinearLayout> lastLayout;

    static void loadInto(Activity activity, LinearLayout layout) {
        if (layout == null)
            return;
        lastActivity = new WeakReference<>(activity);
        lastLayout = new WeakReference<>(layout);
        layout.setVisibility(AdProvider.getProvider(activity) == null ? View.GONE : View.VISIBLE);
    }

    /** Readies the last ad layout again. */
    static void refresh() {
        Activity activity = lastActivity != null ? lastActivity.get() : null;
        LinearLayout layout = lastLayout != null ? lastLayout.get() : null;
        if (activity != null && layout != null)
            loadInto(activity, layout);
    }
}
