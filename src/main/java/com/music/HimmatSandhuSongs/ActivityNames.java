package com.music.HimmatSandhuSongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the screens listed in activity_000_classes.
 */
final class ActivityNames {

    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            try {
                return pm.getActivityInfo(new ComponentName(packageName, packageName + "." + classes[index]), 0)
                        .loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // not a screen of this app: fall back to the app's name
            }
        }
        return context.getString(R.string.app_name);
    }
}
