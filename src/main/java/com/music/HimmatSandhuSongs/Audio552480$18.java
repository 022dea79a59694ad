package com.music.HimmatSandhuSongs;

final class Audio552480$18 implements Runnable
{
	final Audio552480 audio;
	final AudioItem item;
	Audio552480$18(Audio552480 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run()
	{
		// Shows the info dialog with only the item's title and description. Here access$5200 runs
		// before the fields are filled.
		audio.removeDialog(3);
		Audio552480.access$4900(audio);
		Audio552480.access$5200(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoNotes = "";
		audio.infoDescription = item.description;
		Audio552480.access$4700(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
