/*
 * Tests Audio552480_PlaylistManager and the activity's playlist screen under Robolectric. setUp
 * resets the JVM-wide LocalBroadcastManager and records the manager's broadcasts as
 * ACTION[:STATUS]. request starts one manager intent, pumps AndroidHost and returns those
 * broadcasts followed by the status the manager stored. Static helpers read the activity's rows,
 * current-track mark, menus and indicator icons and press its buttons. The tests expand the
 * resource arrays into three tones, save and load them under age limits, and check that shuffle
 * and repeat modes survive a restart through shared preferences.
 */
package com.music.HimmatSandhuSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The playlist manager's jobs, and the activity's list jobs that go through it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String FILE = "Audio552480_playlist.json";
    static final String NAME = "Audio552480/playlist_994839_762574_552480";
    /**
     * Maximum age used for loads; a file older than this loads as STALE unless the max age is 0.
     */
    static final long DAY = Audio552480_PlaylistManager.TWENTY_FOUR_HOURS;
    private List<String> events;
    private Application app;

    /** Records ACTION[:STATUS] of these local broadcasts, on a new LocalBroadcastManager (it is JVM-wide). */
    static List<String> listen(String... actions) {
        // Clearing the static instance makes getInstance build a new manager, so receivers from
        // earlier tests no longer hear this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions)
            filter.addAction(action);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Audio552480_PlaylistManager.EXTRA_STATUS);
                // Only the text after the last dot is kept, so a broadcast ending in
                // PLAYLIST_NOT_LOADED with status STALE is recorded as PLAYLIST_NOT_LOADED:STALE.
                events.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? ":" + status : ""));
            }
        }, filter);
        return events;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Broadcast actions are the manager's prefix, then broadcast., then a name; requests use
        // action. in its place.
        String b = Audio552480_PlaylistManager.getActionPrefix() + "broadcast.";
        events = listen(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_SAVED", b + "PLAYLIST_EXPANDED", b + "ERROR");
        AndroidHost.prepare();
    }

    /** A request to the manager service. */
    private Intent intent(String action, long maxAge) {
        Intent intent = new Intent(Audio552480_PlaylistManager.getActionPrefix() + "action." + action, null, app, Audio552480_PlaylistManager.class);
        String x = "com.music.HimmatSandhuSongs.PlaylistManager.extra.";
        // Every request names the playlist file, the max age, saving after expansion, and the four
        // resource arrays that an expansion reads tracks from.
        return intent.putExtra(x + "FILENAME", FILE).putExtra(x + "MAX_AGE_MILLISECS", maxAge).putExtra(x + "SAVE_AFTER_EXPANDING", true)
                .putExtra(x + "FILES_RES_ID", R.array.Audio552480_track_files).putExtra(x + "TITLES_RES_ID", R.array.Audio552480_track_titles)
                .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.Audio552480_track_descriptions).putExtra(x + "TRACK_TYPES_RES_ID", R.array.Audio552480_track_types);
    }

    /** Sends one request to the manager service; gives its broadcasts and the status it stored. */
    private String request(String action, long maxAge) {
        return request(intent(action, maxAge));
    }

    private String request(Intent intent) {
        // Cleared so only this request's broadcasts are returned.
        events.clear();
        app.startService(intent);
        AndroidHost.pump();
        // Returns, for example, [PLAYLIST_LOADED] FRESH: the broadcasts in order, then readStatus.
        return events + " " + Audio552480_PlaylistManager.readStatus(app);
    }

    static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recycler);
    }

    static String rows(Activity a) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list(a).getChildCount(); i++)
            s.append(i > 0 ? "|" : "").append(((TextView) list(a).getChildAt(i).findViewById(android.R.id.text1)).getText());
        return s.toString();
    }

    /** The row that carries the current track's mark. */
    static int mark(Activity a) {
        int i = 0;
        // Stops at the first row whose row_current view is visible.
        while (list(a).getChildAt(i).findViewById(R.id.row_current).getVisibility() != View.VISIBLE)
            i++;
        return i;
    }

    static Menu optionsMenu(Activity a) {
        return ((Toolbar) a.findViewById(R.id.action_bar)).getMenu();
    }

    /** Presses the buttons n(ext), p(rev), s(huffle), r(epeat); gives the marked row after each. */
    static String press(Activity a, String buttons) {
        StringBuilder s = new StringBuilder();
        for (char b : buttons.toCharArray()) {
            // Any letter other than n, p or s presses repeat.
            a.findViewById(b == 'n' ? R.id.next : b == 'p' ? R.id.prev : b == 's' ? R.id.indicator_shuffle : R.id.indicator_repeat).performClick();
            // Idling the main looper lets the click's work finish before the mark is read.
            ShadowLooper.idleMainLooper();
            s.append(mark(a));
        }
        return s.toString();
    }

    /** Long-presses a row: the track menu that opens. */
    static ListView trackMenu(Activity a, int row) {
        list(a).getChildAt(row).performLongClick();
        ShadowLooper.idleMainLooper();
        // The track menu is the latest dialog, an AlertDialog whose list view holds the entries.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    static String entries(ListView menu) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            s.append(i > 0 ? "|" : "").append(menu.getAdapter().getItem(i));
        return s.toString();
    }

    static String repeatImage(Activity a) {
        // Cutting ic_ and _black_24dp from the icon's resource name leaves repeat or repeat_one.
        return a.getResources().getResourceEntryName(shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId())
                .replaceAll("ic_|_black_24dp", "");
    }

    /** Shuffle tint, repeat image, repeat tint; "on" is any tint other than the off one. */
    private static String indicators(Activity a, ColorFilter off) {
        // Each tint equal to off reads as off, and any other tint reads as on.
        return (off.equals(((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter()) ? "off " : "on ") + repeatImage(a)
                + (off.equals(((ImageView) a.findViewById(R.id.indicator_repeat)).getColorFilter()) ? " off" : " on");
    }

    @Test
    public void managerExpandsSavesAndLoadsAnsweringEachStatus() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = NAME;
        builder.ownerClass = Audio552480.class.getName();
        // An empty playlist with the real name and owner class, made current so the play request
        // can refer to it by id.
        Playlist empty = builder.build();
        Audio552480_PlaylistManager.setCurrentPlaylist(empty);
        // a play request for its third track waits for the expansion, then plays it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        String x = "com.music.HimmatSandhuSongs.extra.";
        // The play intent asks for track 2 and carries a PendingIntent for an EXPAND request; the
        // broadcasts show the expansion and then the save, and the stored status ends SAVED.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED] SAVED", request(new Intent("com.music.HimmatSandhuSongs.audio.action.PLAY",
                null, app, AudioService.class).putExtra(x + "TRACK_INDEX", 2).putExtra(x + "PLAYLIST_ID", empty.id)
                .putExtra(x + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, intent("EXPAND", 0), 0))));
        Playlist expanded = Audio552480_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AndroidHost.service(AudioService.class).getPlaylist());
        assertEquals("High Tone", expanded.getItem(2).title);
        // The expanded playlist still matches the empty one it was built from.
        assertTrue(expanded.matches(empty));
        assertTrue(app.getFileStreamPath(FILE).exists());

        // A file saved moments ago, loaded with a one-day limit, is FRESH.
        assertEquals("[PLAYLIST_LOADED] FRESH", request("LOAD", DAY));
        Playlist loaded = Audio552480_PlaylistManager.getCurrentPlaylist();
        // Items and shuffle order come back from the file unchanged.
        assertEquals(expanded.items + " " + expanded.shuffleOrder, loaded.items + " " + loaded.shuffleOrder);
        assertTrue(loaded.matches(expanded));

        // With DAY + 60000 as the third argument, the file counts as older than the one-day limit,
        // so the load answers STALE.
        PlaylistTest.save(loaded, FILE, DAY + 60000);
        assertEquals("[PLAYLIST_NOT_LOADED:STALE] STALE", request("LOAD", DAY));
        // max age 0 turns the age check off
        assertEquals("[PLAYLIST_LOADED] FRESH", request("LOAD", 0));
        // A cut-off JSON object makes the load fail with ERROR_LOADING.
        try (java.io.FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("{\"savedTime\":".getBytes());
        }
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING] ERROR_LOADING", request("LOAD", DAY));
        app.deleteFile(FILE);
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND] NOT_FOUND", request("LOAD", DAY));

        PlaylistTest.save(loaded, FILE, 0);
        // A CANCEL sent first makes the next LOAD end with an ERROR broadcast carrying
        // CANCELLED_LOADING.
        request("CANCEL", 0);
        assertEquals("[ERROR:CANCELLED_LOADING] CANCELLED_LOADING", request("LOAD", DAY));
    }

    @Test
    public void firstStartShowsTheArraysTapSelectsAndLongPressOpensTheTrackMenu() {
        Audio552480 a = AndroidHost.launch().get();
        // With no saved file, the rows come from the resource arrays, the mark is on row 0 and
        // there is no refresh item.
        assertEquals("Low Tone|Middle Tone|High Tone", rows(a));
        assertEquals(0, mark(a));
        assertNull(optionsMenu(a).findItem(R.id.refresh));
        list(a).getChildAt(1).performClick();
        // Tapping row 1 starts AudioService with a PLAY intent for track index 1.
        Intent play = shadowOf(app).peekNextStartedService();
        assertEquals("com.music.HimmatSandhuSongs.audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra("com.music.HimmatSandhuSongs.extra.TRACK_INDEX", -1));
        assertEquals("Track info|Set as ringtone|Set as notification sound|Set as alarm sound|Share", entries(trackMenu(a, 2)));
    }

    @Test
    public void prevAndNextWithoutTheServiceMoveTheMarkByRepeatMode() {
        // With AudioService unbindable, the activity moves the mark itself.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        Audio552480 a = AndroidHost.launch().get();
        // repeat OFF: Next stops at the last track, Prev at the first; ALL_TRACKS: Next wraps
        assertEquals("1221000", press(a, "nnnpppp"));
        assertEquals("000120", press(a, "rrpnnn"));
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuChangeIconsAndAreKeptAcrossRestart() {
        ActivityController<Audio552480> controller = AndroidHost.launch();
        Audio552480 a = controller.get();
        // Read while both modes are off, this shuffle tint is the off colour for both indicators.
        ColorFilter off = ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter();
        assertEquals("off repeat off", indicators(a, off));
        // Each press gives a toast and a new indicator state: shuffle turns on then off, and
        // repeat cycles from off to one song, all songs, and back to off.
        String[] expected = {
                "Shuffle is on/on repeat off", "Shuffle is off/off repeat off",
                "Repeating the current song/off repeat_one on",
                "Repeating all songs/off repeat on", "Repeat is off/off repeat off"};
        for (int i = 0; i < expected.length; i++) {
            press(a, "ssrrr".substring(i, i + 1));
            assertEquals(expected[i], ShadowToast.getTextOfLatestToast() + "/" + indicators(a, off));
        }
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
        // The menu items turn both modes on, while the latest toast is still the last button
        // press's Repeat is off.
        assertEquals("Repeat is off/on repeat_one on", ShadowToast.getTextOfLatestToast() + "/" + indicators(a, off));

        controller.pause().stop().destroy();
        a = AndroidHost.launch().get();
        // After a restart the modes come back from the AudioActivity preferences, stored as
        // SHUFFLE and ONE_TRACK.
        assertEquals("on repeat_one on", indicators(a, off));
        SharedPreferences prefs = a.getSharedPreferences("com.music.HimmatSandhuSongs.AudioActivity", 0);
        assertEquals("SHUFFLE ONE_TRACK", prefs.getString("PLAYLIST_MODE", null) + " " + prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void savedPlaylistLoadsThroughTheManagerRefreshReexpandsAndAStaleOneIsReexpanded() throws Exception {
        // Modes preset in the preferences are taken on by the loaded playlist.
        app.getSharedPreferences("com.music.HimmatSandhuSongs.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        // A two-track playlist saved with third argument 0 is fresh, so the activity shows it
        // instead of the arrays.
        PlaylistTest.save(PlaylistTest.playlist(NAME, "Saved A", "Saved B"), FILE, 0);
        ActivityController<Audio552480> controller = AndroidHost.launch();
        Audio552480 a = controller.get();
        assertEquals("Saved A|Saved B", rows(a));
        Playlist shown = Audio552480_PlaylistManager.getCurrentPlaylist();
        assertEquals("SHUFFLE ONE_TRACK", shown.shuffleMode + " " + shown.repeatMode);
        assertEquals("repeat_one", repeatImage(a));

        MenuItem refresh = optionsMenu(a).findItem(R.id.refresh);
        shadowOf(a).clickMenuItem(R.id.refresh);
        // The refresh item's action view is expanded while the re-expansion runs and collapsed
        // once it ends.
        assertTrue(refresh.isActionViewExpanded());
        AndroidHost.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Low Tone|Middle Tone|High Tone", rows(a));
        // an expansion that fails stops the spinner too
        shadowOf(a).clickMenuItem(R.id.refresh);
        // Clearing the current playlist before the pump makes this expansion fail; the spinner
        // still stops and the status becomes ERROR_EXPANDING.
        Audio552480_PlaylistManager.setCurrentPlaylist(null);
        AndroidHost.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio552480_PlaylistManager.readStatus(app));

        controller.pause().stop().destroy();
        AndroidHost.pump();
        // With 2 * DAY as the third argument the file is stale, so the next launch shows the
        // arrays' tracks again.
        PlaylistTest.save(PlaylistTest.playlist(NAME, "Old A", "Old B"), FILE, 2 * DAY);
        a = AndroidHost.launch().get();
        assertEquals("Low Tone|Middle Tone|High Tone", rows(a));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The file now holds a recent savedTime and the arrays' tracks, so the expansion's save
        // replaced the stale playlist.
        loader.load(app, FILE);
        assertNotEquals(PlaylistStatus.STALE, Audio552480_PlaylistManager.readStatus(app));
        assertTrue(System.currentTimeMillis() - loader.savedTime < 60000);
        assertEquals("High Tone", new Playlist(loader, app).getItem(2).title);
    }
}
