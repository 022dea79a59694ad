package com.music.HimmatSandhuSongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page (/7.html) of a live stream's server. Its body is "current listeners,
 * status (1 online), peak listeners, max listeners, unique listeners, bitrate, song title".
 */
final class PlaylistRequest {
    interface PlaylistCallback {
        void onPlaylistResult(PlaylistResult result);

        void onPlaylistError(String url, int errorType);
    }

    static final int ERROR_UNREACHABLE = -1;
    static final int ERROR_HTTP = -2;
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    final String url;
    int errorType;

    PlaylistRequest(String url) {
        this.url = url;
    }

    /**
     * Fetches the status page of the server of url. On failure returns null with errorType set.
     */
    PlaylistResult fetch() {
        HttpURLConnection connection;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // The server sends its stream, not the page, to clients other than browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.connect();
        } catch (IOException e) {
            errorType = ERROR_UNREACHABLE;
            return null;
        }
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorType = ERROR_HTTP;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; )
                page.write(buffer, 0, n);
            PlaylistResult result = parse(page.toString("UTF-8"));
            if (result == null)
                errorType = ERROR_NOT_STATUS_PAGE;
            return result;
        } catch (IOException e) {
            errorType = ERROR_HTTP;
            return null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The statistics of a status page, or null when page is not one.
     */
    static PlaylistResult parse(String page) {
        Matcher matcher = BODY.matcher(page);
        if (!matcher.find())
            return null;
        // The song title, last, may itself hold commas.
        String[] fields = matcher.group(1).split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            return new PlaylistResult(number(fields[1]), number(fields[0]), number(fields[4]),
                    number(fields[2]), number(fields[3]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }
}
