package com.music.HimmatSandhuSongs;

import android.app.Activity;

/**
 * Stand-in for the ad network's provider, which is not part of this app. No ad network is
 * configured, so there is no provider and no ad is shown.
 */
final class AdProvider {

    static AdProvider getProvider(Activity activity) {
        return null;
    }
}
