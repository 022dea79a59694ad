package com.music.HimmatSandhuSongs;

/**
 * Reads the statistics of a live stream's server for the given stream URL. A failure is told
 * through onPlaylistError, then the empty result follows so the dialog still opens.
 */
class MetadataTask extends TrackInfoTask<String, PlaylistResult> {
    private final PlaylistRequest.PlaylistCallback callback;
    private PlaylistRequest request;

    MetadataTask(PlaylistRequest.PlaylistCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaylistResult doInBackground(String... urls) {
        request = new PlaylistRequest(urls[0]);
        return request.fetch();
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        if (result == null) {
            callback.onPlaylistError(request.url, request.errorType);
            result = PlaylistResult.empty();
        }
        callback.onPlaylistResult(result);
    }
}
