package com.music.HimmatSandhuSongs;

import android.widget.Toast;

final class Audio552480$19 implements Runnable
{
	final Audio552480 audio;
	Audio552480$19(Audio552480 audio)
	{
		this.audio = audio;
	}
	@Override
	public final void run()
	{
		// Dismisses dialog 3 and tells the user the track info could not be fetched.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
