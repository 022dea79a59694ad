package com.music.HimmatSandhuSongs;

final class TrackInfoDialogCallback implements TrackInfoCallback
{
	final Audio552480 audio;
	final AudioItem item;
	TrackInfoDialogCallback(Audio552480 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// With no track info, artist and album are blanked. Notes are always cleared.
		audio.removeDialog(Audio552480.DIALOG_TRACK_INFO_PROGRESS);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		if(trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// The flag is set before the info dialog is shown.
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(Audio552480.DIALOG_TRACK_INFO);
	}
}
