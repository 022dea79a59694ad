/*
 * Drives the audio cache end to end under Robolectric, with a loopback HTTP server sending a
 * 40000-byte audio body and a receiver that turns every local cache broadcast into text in events.
 * setUp clears the in-memory cache maps before each test. Most tests save a one-track playlist,
 * launch the activity through AndroidHost and pick a track menu group. They then pump the host so
 * service work completes before asserting on statuses, files on external storage and the saved
 * cache file. The slow path holds back the rest of its body on the release latch, which tearDown
 * opens, and the last two tests check AudioCacheMap directly, without the app.
 */
package com.music.HimmatSandhuSongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.music.HimmatSandhuSongs.CacheItem.DownloadStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache as a user drives it, with a loopback server serving the saved playlist's
 * remote tracks: audio/mpeg, one answered as text/html, and one that stalls after 8 KB.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of every cache broadcast action; the receiver strips it so each event starts with
     * just the last part, such as DOWNLOADED.
     */
    private static final String BROADCAST = "com.music.HimmatSandhuSongs.AudioCache.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setUp fills this with i cast to byte, so values cycle through all 256 byte values and a
     * truncated or shifted copy fails assertArrayEquals.
     */
    private final byte[] audio = new byte[40000];
    /**
     * Holds the slow path's handler after its first 8192 bytes until counted down, by
     * cancelStopsARunningDownload after its cancel or by tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /** Cache broadcasts as "ACTION uri", status changes as "STATUS_CHANGE uri STATUS", errors as "ERROR uri message". */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Started anew in each setUp on a free port and stopped in tearDown.
     */
    private HttpServer server;
    /**
     * Rebuilt from the server's port each test; tests replace song with slow or html to choose the
     * handler's behaviour.
     */
    private String url;

    @Before
    public void setUp() throws Exception {
        // A new process each test: no cache maps in memory.
        for (String name : new String[]{"audio_cache.dat", "Audio552480_cache.dat", "other.dat"})
            AudioCacheService.putCache(name, null);
        // Marked mounted because downloaded files are expected under the external storage
        // directory, as trackMenuDownloadsThenDeletes asserts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AndroidHost.prepare();
        for (int i = 0; i < audio.length; i++)
            audio[i] = (byte) i;
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path containing html gets a short text/html page, and every other path gets the
            // audio bytes.
            byte[] body = path.contains("html") ? "<html>sign in</html>".getBytes() : audio;
            exchange.getResponseHeaders().set("Content-Type", path.contains("html") ? "text/html; charset=UTF-8" : "audio/mpeg");
            // The full body length is declared up front, so the client knows the 40000-byte total
            // before the rest arrives; the notification's progress max is checked against it.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            // For the 20-byte html page, first is 20 and the second write below sends 0 bytes.
            int first = Math.min(8192, body.length);
            out.write(body, 0, first);
            // Flushed so the client has the first 8 KB and can report progress while a slow
            // request still waits.
            out.flush();
            try {
                // A slow request waits here up to 10 s; if the client has gone away by then, the
                // next write throws and the exception is swallowed.
                if (path.contains("slow"))
                    release.await(10, TimeUnit.SECONDS);
                out.write(body, first, body.length - first);
            } catch (Exception e) {
                // the client went away
            }
            out.close();
        });
        // A cached pool lets a stalled slow handler run beside other requests instead of blocking
        // them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR"})
            filter.addAction(BROADCAST + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                // An error message, when present, takes the place of the status, so an error event
                // reads ERROR uri message.
                String status = intent.hasExtra(AudioCacheService.EXTRA_ERROR_MESSAGE)
                        ? intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE) : intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                // When a broadcast carries no source uri, the EXTRA_FILE value is recorded in its
                // place.
                events.add(intent.getAction().substring(BROADCAST.length()) + " "
                        + (uri != null ? uri : intent.getStringExtra(AudioCacheService.EXTRA_FILE))
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opened first so a handler still blocked on a slow request ends at once instead of
        // holding its thread for up to 10 s; stop(0) then closes the server without delay.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void startBindsAudioCacheAndMergesTheScreensOldCacheFile() throws Exception {
        // Two cache files are seeded: audio_cache.dat with a downloaded a.mp3 and
        // Audio552480_cache.dat with a cancelled b.mp3.
        AudioCacheMap current = new AudioCacheMap(null);
        current.setPath("http://h/a.mp3", "a.mp3");
        current.setDownloaded("http://h/a.mp3", true);
        AudioCacheSaver.write(app, "audio_cache.dat", current);
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("http://h/b.mp3", DownloadStatus.CANCELLED);
        AudioCacheSaver.write(app, "Audio552480_cache.dat", old);

        // As the assertions show, launching makes audio_cache.dat current, takes b.mp3's entry
        // from the other file, deletes that file and records it as not found.
        AndroidHost.launch();
        AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertTrue(cache.isCached("http://h/a.mp3"));
        assertEquals(DownloadStatus.CANCELLED, cache.getItem("http://h/b.mp3").status);
        assertFalse(app.getFileStreamPath("Audio552480_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio552480_cache.dat"));
    }

    @Test
    public void trackMenuDownloadsThenDeletes() throws Exception {
        // Group 12 on the first track starts a download, and select returns only after pump has
        // let it finish.
        Audio552480 activity = launch(url).get();
        AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
        select(activity, 12);
        String path = cache.getPath(url);
        // One download passes through exactly these three statuses, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertTrue(events.contains("DOWNLOADED " + url));
        assertTrue(path.startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        // the saver wrote the cache once the download ended
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isCached(url));

        // offline, the cached song needs no download and is still deleted
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no network, group 12 on a cached track needs no download, and the service leaves
        // the foreground; group 19 then removes the file and sets the item back to READY.
        select(activity, 12);
        assertTrue(shadowOf(cache).isForegroundStopped());
        select(activity, 19);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        assertEquals(DownloadStatus.READY, cache.getItem(url).status);
        assertTrue(events.contains("DELETED " + url));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records each data source the shadow player prepares; the 5000 ms duration lets it
        // prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(5000, 0);
        });
        Audio552480 activity = launch(url).get();
        select(activity, 11);
        AudioService audio = AndroidHost.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals(url, audio.getCurrentItem().url);
        String path = AndroidHost.service(AudioCacheService.class).getPath(url);
        // Exactly one source was played, and it is the downloaded file's path rather than the url.
        assertEquals(Arrays.asList(DataSource.toDataSource(path)), played);
    }

    @Test
    public void aChangeWhileTheCacheIsSavedIsSavedLater() throws Exception {
        Audio552480 activity = launch(url).get();
        AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
        // Forgets the host's saver so the instance fetched next can be watched for stopping
        // itself.
        AndroidHost.forget(AudioCacheSaver.class);
        AudioCacheSaver saver = AndroidHost.service(AudioCacheSaver.class);
        // the download's end saves the cache; a status changes before the saver's answer is handled
        activity.onContextItemSelected(new RoboMenu(activity).add(12, 0, 0, ""));
        // Unlike AndroidHost.pump, pumpUntil does not wait for service threads, so the test can
        // act after the saver stops itself but before its answer is handled.
        pumpUntil(() -> shadowOf(saver).isStoppedBySelf());
        // This change comes after that save began, so it reaches the file only through a later
        // save; onDestroy's final save writes it.
        cache.setStatus("http://h/other.mp3", DownloadStatus.ERROR);
        AndroidHost.pump();
        cache.onDestroy();
        AndroidHost.pump();
        assertEquals(DownloadStatus.ERROR, AudioCacheLoader.read(app, "audio_cache.dat").getStatus("http://h/other.mp3"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The slow path makes the server hold back everything after the first 8192 bytes, so the
        // download is still running when cancelled.
        String slow = url.replace("song", "slow");
        Audio552480 activity = launch(slow).get();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        activity.onContextItemSelected(new RoboMenu(app).add(12, 0, 0, ""));
        // Some progress in the download notification means the first chunk has arrived.
        pumpUntil(() -> {
            Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The progress max equals the 40000-byte length the server declared.
        assertEquals(audio.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Group 13 cancels; the wait then lasts until no started-service intent is left
        // undelivered.
        activity.onContextItemSelected(new RoboMenu(app).add(13, 0, 0, ""));
        pumpUntil(() -> shadowOf(app).peekNextStartedService() == null);
        // Opened only after the cancel is delivered, so the remaining 31808 bytes (40000 - 8192)
        // come too late to finish the download.
        release.countDown();
        pumpUntil(() -> statuses().contains("CANCELLED"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses());
        // The partly written file is gone once the download is cancelled.
        assertFalse(new File(AndroidHost.service(AudioCacheService.class).getPath(slow)).exists());
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        // Replacing song with html makes the server answer 200 with text/html, which the cache
        // refuses with the message checked below.
        url = url.replace("song", "html");
        select(launch(url).get(), 12);
        assertTrue(events.contains("ERROR " + url + " The server sent text/html, not audio."));
        AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
        assertEquals(DownloadStatus.ERROR, cache.getItem(url).status);
        assertFalse(cache.isCached(url));
    }

    @Test
    public void withoutBindingTheMenuSendsDownloadAndDeleteIntents() throws Exception {
        // With binding refused, the menu must reach the cache service by started intents, yet
        // groups 12 and 19 still download and delete.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        Audio552480 activity = launch(url).get();
        AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
        select(activity, 12);
        File file = new File(cache.getPath(url));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        select(activity, 19);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void cacheOutlivesARestartAndAGoneFileIsSetBack() throws Exception {
        ActivityController<Audio552480> controller = launch(url);
        select(controller.get(), 12);
        controller.pause().stop().destroy();
        // the service ends with the process: its last save runs, then only the files remain
        AndroidHost.service(AudioCacheService.class).onDestroy();
        // Lets the save started by onDestroy finish.
        AndroidHost.pump();
        // Dropping the service and its in-memory map makes the relaunch rebuild the cache from
        // audio_cache.dat alone.
        AndroidHost.forget(AudioCacheService.class);
        AudioCacheService.putCache("audio_cache.dat", null);
        controller = AndroidHost.launch();
        AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
        assertTrue(cache.isCached(url));

        // The file is removed behind the cache's back; stopping and restarting the activity leads
        // to a check that clears the entry.
        assertTrue(new File(cache.getPath(url)).delete());
        controller.stop().start();
        AndroidHost.pump();
        assertFalse(cache.isCached(url));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
        // other.dat is current when the download starts, so its result is written there even
        // though the launch below makes audio_cache.dat current.
        cache.selectFile("other.dat", false);
        cache.download(url);
        // the activity makes audio_cache.dat current before the download ends
        AndroidHost.launch();
        AudioCacheMap other = AudioCacheLoader.read(app, "other.dat");
        assertTrue(other.isCached(url));
        assertArrayEquals(audio, Files.readAllBytes(new File(other.getPath(url)).toPath()));
        // The now-current map has no entry for the url at all.
        assertFalse(cache.hasEntry(url));
        assertTrue(events.contains("DOWNLOADED " + url));
    }

    @Test
    public void statusChangesReachTheListenerAndPathsResolve() {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> heard = new ArrayList<>();
        // The listener is told of each status change; the repeated QUEUED is not reported a second
        // time.
        map.statusListener = (uri, status) -> heard.add(uri + " " + status);
        map.setStatus("u", DownloadStatus.QUEUED);
        map.setStatus("u", DownloadStatus.QUEUED);
        map.setStatus("u", DownloadStatus.DOWNLOADING);
        assertEquals(Arrays.asList("u QUEUED", "u DOWNLOADING"), heard);

        String dir = map.getDirectory();
        // Names come from the whole url: the same url gives the same name, a different directory
        // gives another, and the .mp3 ending is kept.
        String name = map.getFileName("http://h/x/song.mp3?id=1");
        assertTrue(name.endsWith(".mp3"));
        assertEquals(name, map.getFileName("http://h/x/song.mp3?id=1"));
        assertFalse(name.equals(map.getFileName("http://h/y/song.mp3?id=1")));
        map.setPath("http://h/x/song.mp3?id=1", name);
        // getPath puts the directory in front of a mapped url's name or a bare file name, returns
        // an absolute path unchanged, and gives an empty string for an unknown key.
        assertEquals(dir + "/" + name, map.getPath("http://h/x/song.mp3?id=1"));
        assertEquals(dir + "/" + name, map.getPath(name));
        assertEquals("/sdcard/a.mp3", map.getPath("/sdcard/a.mp3"));
        assertEquals("", map.getPath("u"));
    }

    @Test
    public void mergeTakesNewerEntriesButKeepsFiles() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Each file that merge removes from the older map is reported to this callback as uri and
        // success.
        AudioCacheMap older = new AudioCacheMap((uri, path, success) -> deleted.add(uri + " " + success));
        AudioCacheMap newer = new AudioCacheMap(null);
        File oldFile = File.createTempFile("old", ".mp3");
        older.setPath("replaced", oldFile.getPath());
        older.setDownloaded("replaced", true);
        newer.setPath("replaced", "new.mp3");
        newer.setDownloaded("replaced", true);
        older.setDownloaded("kept", true);
        newer.setStatus("kept", DownloadStatus.ERROR);
        older.setStatus("changed", DownloadStatus.QUEUED);
        newer.setStatus("changed", DownloadStatus.DOWNLOADING);
        newer.setStatus("added", DownloadStatus.CANCELLED);
        // In the merge, replaced takes newer's path and older's file is deleted with success true.
        // kept stays cached although newer has ERROR, changed takes DOWNLOADING, and added is
        // copied over.
        older.merge(newer);
        assertEquals(older.getDirectory() + "/new.mp3", older.getPath("replaced"));
        assertEquals(Arrays.asList("replaced true"), deleted);
        assertFalse(oldFile.exists());
        assertTrue(older.isCached("kept"));
        assertEquals(DownloadStatus.DOWNLOADING, older.getStatus("changed"));
        assertEquals(DownloadStatus.CANCELLED, older.getStatus("added"));
    }

    /** Starts the app with a saved playlist of one remote track. */
    private ActivityController<Audio552480> launch(String track) throws Exception {
        String[] one = {track};
        // Files, titles and descriptions are all the one url, with type ON_DEMAND; it is saved
        // under the file name the activity loads, Audio552480_playlist.json.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio552480/playlist_994839_762574_552480", "Songs")
                .setTracks(one, one, one, new String[]{"ON_DEMAND"}).build();
        playlist.ownerClass = Audio552480.class.getName();
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio552480_playlist.json", 0))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
        return AndroidHost.launch();
    }

    /** Picks a track menu item of the first track, as its long press does, and lets it finish. */
    private static void select(Audio552480 activity, int group) {
        activity.onContextItemSelected(new RoboMenu(activity).add(group, 0, 0, ""));
        // pump waits for service threads, so a download started by the item has ended before
        // select returns.
        AndroidHost.pump();
    }

    /**
     * Keeps the last word of each STATUS_CHANGE event, its status, in arrival order.
     */
    private List<String> statuses() {
        List<String> list = new ArrayList<>();
        for (String event : events)
            if (event.startsWith("STATUS_CHANGE "))
                list.add(event.substring(event.lastIndexOf(' ') + 1));
        return list;
    }

    /**
     * Runs the main looper and hands over started-service intents without waiting for the
     * services' threads (AndroidHost.pump does wait), for 3 s at most.
     */
    private void pumpUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 3 s without failing; the caller's next assertion then shows what did not
        // happen.
        long end = System.currentTimeMillis() + 3000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent intent;
            // Each queued started-service intent is taken from the shadow and handed to the host
            // to run.
            while ((intent = shadowOf(app).getNextStartedService()) != null)
                AndroidHost.deliver(intent);
            // Sleeps 10 ms between checks so server and service threads can move on.
            Thread.sleep(10);
        }
    }
}
