package com.music.HimmatSandhuSongs;

import android.widget.Toast;

final class TrackInfoFailedToast implements Runnable
{
	final Audio552480 audio;
	TrackInfoFailedToast(Audio552480 audio)
	{
		this.audio = audio;
	}
	@Override
	public final void run()
	{
		// Dismisses the progress dialog and tells the user the track info could not be fetched.
		audio.removeDialog(Audio552480.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
