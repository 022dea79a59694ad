package com.music.HimmatSandhuSongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity check for callers that hold no context.
 */
public class NetworkChecker {
	public static boolean isOnline() {
		try {
			// The process's application, since the callers pass no context.
			Context context = (Context)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (ReflectiveOperationException e) {
			// Unknown: let the download try.
			return true;
		}
	}
}
