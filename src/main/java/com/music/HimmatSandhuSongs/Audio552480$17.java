package com.music.HimmatSandhuSongs;

final class Audio552480$17 implements TrackInfoCallback
{
	final Audio552480 audio;
	final AudioItem item;
	Audio552480$17(Audio552480 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// With no track info, artist, album and genre are blanked. Notes are always cleared.
		audio.removeDialog(3);
		Audio552480.access$4900(audio);
		audio.infoTitle = item.title;
		if(trackInfo != null)
		{
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		}
		else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoNotes = "";
		audio.infoDescription = item.description;
		Audio552480.access$4700(audio);
		// The flag is set before showDialog(2) is called.
		audio.showingTrackInfo = true;
		Audio552480.access$5200(audio);
		audio.showDialog(2);
	}
}
