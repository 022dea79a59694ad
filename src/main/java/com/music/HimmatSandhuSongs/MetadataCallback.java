package com.music.HimmatSandhuSongs;

/**
 * Playlist callback tied to one item. Results are forwarded to the activity.
 */
final class MetadataCallback implements PlaylistRequest.PlaylistCallback
{
	final Audio552480 audio;
	final AudioItem item;
	MetadataCallback(Audio552480 audio, AudioItem item)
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
		// Only an unreachable server or a page that is not a status page records the URL; other
		// errors are ignored.
		if((errorType == PlaylistRequest.ERROR_NOT_STATUS_PAGE) || (errorType == PlaylistRequest.ERROR_UNREACHABLE))
		{
			audio.lastBadHtml = url;
		}
	}
}
