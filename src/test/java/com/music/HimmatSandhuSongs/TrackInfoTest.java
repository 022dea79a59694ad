/*
 * Checks the Track info dialog opened from the track menu: launch() saves a six-track playlist of
 * tagged and untagged assets, a remote file and two live streams, and shown() reports which dialog
 * texts are visible. Local HttpServer instances answer the /7.html status request of the live
 * tracks and count each request, so tests can prove a result is reused rather than fetched again;
 * the gate latch can hold a reply to keep a fetch in flight. Other tests parse status bodies
 * directly, run MetadataTask against failing servers, and recreate the activity while a dialog is
 * open.
 */
package com.music.HimmatSandhuSongs;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The tests pair these numbers with STATS as listeners 5, online 1, peak 12, maximum 100,
     * unique 4 and bitrate 128; everything after the sixth comma, commas included, is the song
     * title.
     */
    private static final String STATUS = "<html><head></head><BODY>5,1,12,100,4,128,Song, Part 2</body></html>";
    private static final String STATS = "Online\nListeners: 5 (4 unique)\nPeak listeners: 12\n"
            + "Max listeners: 100\nBitrate: 128 kbps";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Requests to each server's status page; a count of 1 after reopening shows that the first
     * result was kept.
     */
    private final AtomicInteger radioHits = new AtomicInteger();
    private final AtomicInteger deadHits = new AtomicInteger();
    // The radio's status page waits for this
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * JUnit builds a new instance for each test, so each test gets fresh servers and counters;
     * stopping them is left to tearDown.
     */
    private final HttpServer radio = serve(STATUS, radioHits);
    private final HttpServer dead = serve("<html><body>Server is down</body></html>", deadHits);
    private ActivityController<Audio552480> controller;

    /**
     * Declared because the field initializers above call serve(), which throws IOException.
     */
    public TrackInfoTest() throws IOException {
    }

    @After
    public void tearDown() {
        // Releases any handler still waiting on the gate before the servers stop.
        gate.countDown();
        for (HttpServer server : servers)
            server.stop(0);
    }

    @Test
    public void onDemandTracksShowTheirTagsOrTheirPlaylistTitle() throws IOException {
        // Keys each descriptor-opened asset by its start offset only, so when the app opens the
        // same asset again it maps to the metadata registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor tone1 = app.getAssets().openFd("tone1.wav");
        DataSource source = DataSource.toDataSource(tone1.getFileDescriptor(), tone1.getStartOffset(), tone1.getLength());
        tone1.close();
        addMetadata(source, METADATA_KEY_TITLE, "Tagged Tone");
        addMetadata(source, METADATA_KEY_ARTIST, "Tone Maker");
        addMetadata(source, METADATA_KEY_ALBUM, "Tones");
        addMetadata(source, METADATA_KEY_YEAR, "2020");
        addMetadata(DataSource.toDataSource(url(radio, "/remote.mp3")), METADATA_KEY_TITLE, "Remote Song");
        Audio552480 activity = launch();

        // Row 0's tags override its playlist title; row 1 has neither, so a placeholder shows; row
        // 2 falls back to its playlist title and hides the empty tag fields; row 3 takes its title
        // from the tags keyed by its URL.
        assertEquals("Tagged Tone|Tone Maker|Tones|2020|A tone at 220 Hz|", shown(trackInfo(activity, 0)));
        assertEquals("track has no title|No tags|", shown(trackInfo(activity, 1)));
        assertEquals("High Tone|A tone at 880 Hz|", shown(trackInfo(activity, 2)));
        assertEquals("Remote Song|On demand|", shown(trackInfo(activity, 3)));
    }

    @Test
    public void liveStreamShowsItsServerStatusPage() throws IOException {
        Audio552480 activity = launch();

        // The live row shows its playlist title, a blank line and the song from the status page,
        // then the stats, all from a single request.
        assertEquals("Radio\n\nSong, Part 2|" + STATS + "|Live radio|", shown(trackInfo(activity, 4)));
        assertEquals(1, radioHits.get());
    }

    @Test
    public void failedStatusPageIsNotFetchedAgainEvenAfterRecreation() throws IOException {
        Audio552480 activity = launch();
        Dialog dialog = trackInfo(activity, 5);
        // The down server's page is not a status page, so only the title and description show.
        assertEquals("Dead radio|Quiet|", shown(dialog));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.pump();
        // After dismissing and recreating, reopening the dialog reuses the failure: the server
        // still counts one request.
        activity = controller.recreate().get();
        AndroidHost.pump();
        assertEquals("Dead radio|Quiet|", shown(trackInfo(activity, 5)));
        assertEquals(1, deadHits.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws IOException {
        Audio552480 activity = launch();
        // Holds the status reply so the fetch stays in flight behind the progress dialog; group 6
        // with item 4 is Track info on the Radio row.
        gate = new CountDownLatch(1);
        activity.onContextItemSelected(new RoboMenu(activity).add(6, 4, 0, ""));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        TrackInfoTask<?, ?> task = activity.trackInfoTask;

        progress.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        // Letting the reply through after the cancel must not open an info dialog, so the progress
        // dialog stays the latest one.
        gate.countDown();
        AndroidHost.pump();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rotationBringsBackTheDialogWithItsContents() throws IOException {
        Audio552480 activity = launch();
        Dialog dialog = trackInfo(activity, 4);

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        landscape.screenWidthDp = landscape.screenHeightDp;
        landscape.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        // Width and height are swapped for landscape, and the change recreates the activity.
        controller.configurationChange(landscape);
        AndroidHost.pump();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(controller.get() != activity);
        // The new activity shows a fresh dialog with the same contents, still from one request.
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals("Radio\n\nSong, Part 2|" + STATS + "|Live radio|", shown(restored));
        assertEquals(1, radioHits.get());
    }

    @Test
    public void rotationWhileATracksTagsAreReadKeepsTheProgressDialog() throws IOException {
        Audio552480 activity = launch();
        // the reading never ends, and the recreated screen's playlist is still loading
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        activity.onContextItemSelected(new RoboMenu(activity).add(6, 0, 0, ""));
        controller.recreate();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The recreated activity shows the progress dialog again even though nothing has finished.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    }

    @Test
    public void statusPageFieldsAndPagesThatAreNotOne() {
        // All fields go through the activity in liveStreamShowsItsServerStatusPage
        PlaylistResult result = PlaylistRequest.parse("<html><body> 0, 0, 7, 50, 0, 64, </body></html>");
        // Spaces around fields are accepted, and an empty title after the sixth comma gives an
        // empty description; 0, 7 and 64 are the second, third and sixth fields.
        assertEquals("0 7 64 ", result.online + " " + result.peakListeners + " " + result.bitrate + " "
                + result.getDescription());
        // Null for a missing title field, a non-numeric count, or text outside an html body
        // element.
        assertNull(PlaylistRequest.parse("<html><body>5,1,12,100,4,128</body></html>"));
        assertNull(PlaylistRequest.parse("<html><body>five,1,12,100,4,128,Song</body></html>"));
        assertNull(PlaylistRequest.parse("5,1,12,100,4,128,Song"));
    }

    @Test
    public void failuresAreReportedByTypeThenTheEmptyResult() throws IOException {
        // Binding port 0 and then closing the socket leaves a local port with nothing listening on
        // it.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String unreachable = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        socket.close();
        // A null page makes the status path answer 404.
        String notFound = url(serve(null, new AtomicInteger()), "/stream");
        String notStatus = url(dead, "/stream");
        List<String> events = new ArrayList<>();
        PlaylistRequest.PlaylistCallback callback = new PlaylistRequest.PlaylistCallback() {
            @Override
            public void onPlaylistResult(PlaylistResult result) {
                // Matches only when the task delivers the very object that empty() returns.
                events.add(result == PlaylistResult.empty() ? "empty" : result.getDescription());
            }

            @Override
            public void onPlaylistError(String url, int errorType) {
                events.add(errorType + " " + url);
            }
        };
        AndroidHost.prepare();
        // Each run is pumped before the next one starts, so the events keep the URL order.
        for (String url : new String[]{unreachable, notFound, notStatus, url(radio, "/stream")}) {
            new MetadataTask(callback).execute(url);
            AndroidHost.pump();
        }
        // Each failure reports its type, -1 for no connection, -2 for the 404 and -3 for a page
        // that does not parse, followed by the empty result; the working server gives only the
        // song title.
        assertEquals(Arrays.asList("-1 " + unreachable, "empty", "-2 " + notFound, "empty",
                "-3 " + notStatus, "empty", "Song, Part 2"), events);
    }

    // A saved playlist of tagged, untagged and untitled assets, a remote track and two live streams
    private Audio552480 launch() throws IOException {
        // Rows 0 to 2 are assets, 3 is the remote file, 4 is the live Radio and 5 is the Dead
        // radio, as the tests above index them.
        String[] files = {"tone1.wav", "tone2.wav", "tone3.wav", url(radio, "/remote.mp3"),
                url(radio, "/stream"), url(dead, "/stream")};
        String[] titles = {"Low Tone", "", "High Tone", "Remote", "Radio", "Dead radio"};
        String[] descriptions = {"A tone at 220 Hz", "No tags", "A tone at 880 Hz", "On demand",
                "Live radio", "Quiet"};
        String[] types = {"ON_DEMAND", "ON_DEMAND", "ON_DEMAND", "ON_DEMAND", "LIVE", "LIVE"};
        Playlist playlist = new Playlist.PlaylistBuilder("Audio552480/playlist_994839_762574_552480", "Songs")
                .setTracks(files, titles, descriptions, types).build();
        playlist.ownerClass = Audio552480.class.getName();
        // Written in the loader's format under the file name that the launched activity is
        // expected to read.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio552480_playlist.json", 0))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
        // The controller is kept so that tests can recreate or rotate the activity.
        controller = AndroidHost.launch();
        return controller.get();
    }

    // The track menu's Track info on that row; the dialog open once the fetch is done
    private static Dialog trackInfo(Audio552480 activity, int position) {
        // Group 6 with the row as item id is the Track info entry; pumping lets the fetch finish,
        // so the showing dialog must be the info AlertDialog, not the progress one.
        activity.onContextItemSelected(new RoboMenu(activity).add(6, position, 0, ""));
        AndroidHost.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return dialog;
    }

    // The visible texts of the info dialog, each followed by "|"
    private static String shown(Dialog dialog) {
        StringBuilder texts = new StringBuilder();
        // Fixed id order, and hidden views are skipped, so absent tags add nothing: row 2 gives
        // "High Tone|A tone at 880 Hz|".
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE)
                texts.append(view.getText()).append('|');
        }
        return texts.toString();
    }

    private HttpServer serve(String page, AtomicInteger hits) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Counted before waiting, so a request held on the gate still counts.
            hits.incrementAndGet();
            try {
                // Waits at most 20 seconds, so a gate that is never released cannot block the
                // handler forever.
                gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = (page != null ? page : "Not found").getBytes("UTF-8");
            // A null page is answered with 404 and a short body; otherwise the page is sent with
            // 200.
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return server;
    }

    private static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
