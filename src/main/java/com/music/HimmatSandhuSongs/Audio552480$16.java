package com.music.HimmatSandhuSongs;

/**
 * Playlist callback tied to one item. Results are forwarded to the activity.
 */
final class Audio552480$16 implements PlaylistRequest.PlaylistCallback
{
	final Audio552480 audio;
	final AudioItem item;
	Audio552480$16(Audio552480 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onPlaylistResult(PlaylistResult result)
	{
		audio.showTrackInfo(item, result);
	}
	@Override
	public final void onPlaylistError(String url, int errorType)
	{
		// Only error types -3 and -1 record the URL; other errors are ignored.
		if((errorType == -3) || (errorType == -1))
		{
			audio.lastBadHtml = url;
		}
	}
}
