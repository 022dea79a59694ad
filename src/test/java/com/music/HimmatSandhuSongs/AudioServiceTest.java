/*
 * Robolectric tests that drive the real Audio552480 screen and AudioService through taps, menus,
 * the seek bar and timed playback, then check the service's state and the screen's texts. Every
 * helper action ends with AndroidHost.pump, so the service intents, looper work and background
 * tasks it started are finished before the asserts. Each launch registers a receiver that records
 * the STATE extra of every state broadcast in order, and elapse moves the main looper's clock so
 * that 5-second tracks can end.
 */
package com.music.HimmatSandhuSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playback as a user drives it: the activity bound to the real AudioService, whose MediaPlayer
 * is Robolectric's, given 5-second media for every track.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the extra keys the service reads and sends, joined to names such as STATE and
     * TRACK_INDEX.
     */
    private static final String X = "com.music.HimmatSandhuSongs.extra.";
    private ActivityController<Audio552480> screen;
    private Audio552480 a;
    private AudioService s;
    /**
     * Filled in arrival order by the receiver that launch registers, so a test can assert the
     * exact sequence of states.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void media() {
        // Duration 5000 ms with no preparation delay, so a tapped track is prepared and playing
        // within one pump; some tests replace this provider before launching.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));
    }

    // LocalBroadcastManager outlives a test: a screen left running would get the next test's broadcasts
    @After
    public void close() {
        if (screen != null)
            screen.pause().stop().destroy();
    }

    private void launch() {
        // The service fetched next is the same instance AndroidHost bound the screen to, so the
        // test reads the state the screen drives.
        screen = AndroidHost.launch();
        a = screen.get();
        s = AndroidHost.service(AudioService.class);
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(X + "STATE"));
            }
        }, new IntentFilter("com.music.HimmatSandhuSongs.broadcast.STATE_CHANGED"));
    }

    private void tapRow(int position) {
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(position).performClick();
        AndroidHost.pump();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        AndroidHost.pump();
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        AndroidHost.pump();
    }

    private void trackMenu(int group, int position) {
        // The item's id is the row position and its group id selects the action; the item is
        // handed straight to the activity, as a long-press menu would hand it.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        a.onContextItemSelected(item);
        AndroidHost.pump();
    }

    private void elapse(long ms) {
        // Advances the main looper's clock by ms, running every post due by then, then pumps the
        // work those posts start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AndroidHost.pump();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return a.findViewById(id).getVisibility();
    }

    private int track() {
        // The playlist's current index, which the service keeps even while stopped.
        return s.getPlaylist().getCurrentIndex();
    }

    @Test
    public void tappedRowPlaysWithMovingTimeSeekAndNotification() throws Exception {
        launch();
        tapRow(1);
        // With no preparation delay, both states arrive within the single pump after the tap.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Middle Tone", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals("0:05", text(R.id.time_total));
        elapse(2000);
        assertEquals("0:02", text(R.id.time_current));

        SeekBar bar = a.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, and 4000 ms
        // moves the position to 4 s.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        AndroidHost.pump();
        assertEquals("0:04", TimeFormatter.format(s.getPosition()));
        assertEquals("0:04", text(R.id.time_current));

        Notification notification = shadowOf(s).getLastForegroundNotification();
        // Sending the notification's content intent records the activity it opens instead of
        // starting it.
        notification.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Audio552480.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void autoPlayTrackExtraPlaysOnceNotAgainAfterRotation() {
        AndroidHost.prepare();
        // Built directly rather than through launch, so that the intent can carry the
        // AutoPlayTrack extra; prepare runs first so that the services are bindable.
        screen = Robolectric.buildActivity(Audio552480.class, new Intent(RuntimeEnvironment.getApplication(),
                Audio552480.class).putExtra("AutoPlayTrack", 1)).setup();
        AndroidHost.pump();
        a = screen.get();
        s = AndroidHost.service(AudioService.class);
        assertEquals(1, track());
        click(R.id.next);
        // recreate delivers the same intent with the extra again; the track staying at 2 shows the
        // extra is not acted on a second time.
        screen.recreate();
        AndroidHost.pump();
        assertEquals(2, track());
        assertTrue(s.isPlaying());
    }

    @Test
    public void pauseBlinksPlayResumesAndStopResets() {
        launch();
        click(R.id.play);
        elapse(1000);
        click(R.id.pause);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Half a second after the pause, the current-time text is in the hidden phase of its
        // blink.
        elapse(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        elapse(1200);
        click(R.id.play);
        assertTrue(s.isPlaying());
        // Paused time does not advance the position: paused at 1 s, playback resumes at "0:01"
        // after 1700 ms more have passed.
        assertEquals("0:01", TimeFormatter.format(s.getPosition()));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        menu(R.id.stop);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
        assertEquals("", text(R.id.track_title));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void nextPrevAndTrackEndFollowRepeatAndShuffle() {
        launch();
        tapRow(0);
        click(R.id.next);
        assertEquals(1, track());
        click(R.id.prev);
        assertEquals(0, track());
        assertTrue(s.isPlaying());

        // repeat OFF: the last track's end stops
        tapRow(2);
        // 5000 ms equals the media length, so each elapse(5000) runs exactly one track to its end.
        elapse(5000);
        assertTrue(s.isStopped());
        assertEquals(2, track());
        // ONE_TRACK replays
        click(R.id.indicator_repeat);
        tapRow(1);
        elapse(5000);
        assertEquals(1, track());
        assertTrue(s.isPlaying());
        // ALL_TRACKS wraps to the first
        click(R.id.indicator_repeat);
        tapRow(2);
        elapse(5000);
        assertEquals(0, track());
        assertTrue(s.isPlaying());
        // shuffle: the shuffle order decides
        click(R.id.indicator_shuffle);
        // The order is set by hand so the outcome is fixed: from track 0 the next is 2, then 1.
        s.getPlaylist().shuffleOrder = Arrays.asList(0, 2, 1);
        elapse(5000);
        assertEquals(2, track());
        elapse(5000);
        assertEquals(1, track());
    }

    @Test
    public void unplayableTrackShowsTheError() {
        // the player fails while playing
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(5000, 0);
            // The scheduled error fires 1 s into playback, which the next elapse(1000) reaches.
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        launch();
        tapRow(1);
        elapse(1000);
        assertTrue(s.isStopped());
        assertEquals("Unable to play Middle Tone", text(R.id.track_title));
        // the file cannot be opened
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset"), new IOException("bad file"));
        tapRow(0);
        assertTrue(s.isStopped());
        assertEquals("Unable to play Low Tone", text(R.id.track_title));
    }

    @Test
    public void shareSendsTheTitleListenedTo() {
        launch();
        tapRow(2);
        menu(R.id.share);
        Intent send = shadowOf(a).getNextStartedActivity();
        // The shared text is "Listening to " followed by the title of the track now playing.
        assertEquals("Listening to High Tone", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackMenuOfTheCurrentTrackDrivesTheService() {
        launch();
        tapRow(0);
        // Two seconds in, so the position check after the restart can tell a reset from the
        // running position.
        elapse(2000);
        trackMenu(16, 0);
        assertTrue(s.isPaused());
        trackMenu(14, 0);
        assertTrue(s.isPlaying());
        trackMenu(18, 0);
        assertTrue(s.getPosition() < 500);
        assertEquals("0:00", text(R.id.time_current));
        trackMenu(17, 0);
        assertTrue(s.isStopped());
        trackMenu(15, 1);
        assertTrue(s.isPlaying());
        assertEquals(1, track());
    }

    @Test
    public void playRequestLoadsTheSavedPlaylistThenPlaysCachedCopyOrUrl() throws Exception {
        // Records each data source handed to the player, so the test can check which copy of a
        // track was played.
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new MediaInfo(5000, 0);
        });
        // A saved playlist with a downloaded remote track and one that is not, and the
        // download-and-play request the track menu builds, sent as the finished download sends it.
        Context app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio552480/playlist_994839_762574_552480";
        builder.ownerClass = Audio552480.class.getName();
        String[] urls = {"tone1.wav", "http://127.0.0.1/a.wav", "http://127.0.0.1/b.wav"};
        Playlist saved = builder.setTracks(urls, urls, urls, new String[]{"ON_DEMAND", "ON_DEMAND", "ON_DEMAND"}).build();
        // The saved playlist goes into the app's files under the name that the load intent below
        // asks the playlist manager to read.
        DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio552480_playlist.json", 0));
        new Playlist.PlaylistLoader(saved).write(out);
        out.close();
        // Only the second track is marked downloaded, so track 1 should play from its cached path
        // and track 2 from its URL.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setDownloaded(urls[1], true);
        cache.setPath(urls[1], "a.wav");
        AudioCacheService.putCache("audio_cache.dat", cache);

        // The request carries the track index, the saved playlist's id and a pending intent that
        // loads the saved file; no screen is launched in this test.
        Intent play = new Intent("com.music.HimmatSandhuSongs.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 1).putExtra(X + "PLAYER_TYPE", 0)
                .putExtra(X + "PLAYLIST_ID", saved.id).putExtra(X + "TITLE", urls[1])
                .putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio552480_PlaylistManager.getActionPrefix())
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio552480_PlaylistManager.createLoadIntent(app, "Audio552480_playlist.json"), 0));
        AndroidHost.prepare();
        s = AndroidHost.service(AudioService.class);
        // Sent as a PendingIntent, the request lands among the started services, and pump delivers
        // it to the AudioService instance.
        PendingIntent.getService(app, 2, play, 0).send();
        AndroidHost.pump();
        assertTrue(s.isPlaying());
        assertTrue(saved.matches(s.getPlaylist()));
        assertEquals(1, track());
        // Exactly one source was played: the cached file path rather than the track's URL.
        assertEquals(Arrays.asList(DataSource.toDataSource(cache.getPath(urls[1]))), played);
        assertFalse(s.isStreaming());

        // The next action moves to the third track, which is not cached, so the player gets its
        // URL and the service reports streaming.
        app.startService(new Intent(s.getNextAction(), null, app, AudioService.class));
        AndroidHost.pump();
        assertEquals(DataSource.toDataSource(urls[2]), played.get(1));
        assertTrue(s.isStreaming());
        // Unregisters the cache so that later tests do not see this one.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    @Test
    public void timeFormatsAsMinutesThenHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:01", TimeFormatter.format(61000));
        // 3599000 ms is the last value without an hour field.
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void positionIsUnknownUnlessATrackIsPrepared() {
        // A 1000 ms preparation delay keeps the track preparing until elapse(1000), when the
        // position first becomes known.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 1000));
        launch();
        // -1 is what the service reports while no track is prepared: before a tap, during
        // preparation and after stop.
        assertEquals(-1, s.getPosition());
        tapRow(0);
        assertEquals("Preparing", states.get(0));
        assertEquals(-1, s.getPosition());
        assertEquals(-1, s.getDuration());
        elapse(1000);
        // Once prepared at 1 s, playback starts from zero, so the position is near zero but not
        // exact.
        assertTrue(s.getPosition() >= 0 && s.getPosition() < 500);
        assertEquals(5000, s.getDuration());
        menu(R.id.stop);
        assertEquals(-1, s.getPosition());
    }

    @Test
    public void nowPlayingTextReplacesNoTrackButNotAStoppedTitle() {
        launch();
        click(R.id.next);
        // With nothing played yet, next only moves to track 1 without playing it, and its title
        // replaces "no track".
        assertTrue(s.isStopped());
        assertEquals("Middle Tone", text(R.id.track_title));
        tapRow(0);
        menu(R.id.stop);
        click(R.id.next);
        assertEquals(1, track());
        // After a stop has cleared the title, next moves the index but leaves the title empty.
        assertEquals("", text(R.id.track_title));
    }
}
