package com.music.HimmatSandhuSongs;

final class ShowBasicTrackInfo implements Runnable
{
	final Audio552480 audio;
	final AudioItem item;
	ShowBasicTrackInfo(Audio552480 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run()
	{
		// Shows the info dialog with only the item's title and description. Here trackInfoItem is
		// cleared before the fields are filled.
		audio.removeDialog(Audio552480.DIALOG_TRACK_INFO_PROGRESS);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio552480.DIALOG_TRACK_INFO);
	}
}
