/*
 * Plays one playlist's tracks through a single MediaPlayer, driven by actions sent with
 * startService and by the player's prepared, completion and error callbacks. A PLAY naming a
 * playlist other than the one held sends that playlist's load intent. The loaded playlist comes
 * back through the static handOver, which posts it to the service's handler so playlistArrived can
 * start the waiting track. Every state change goes through setState, which copies it into the
 * playlist, moves the service into or out of the foreground and sends it as a local broadcast.
 */
package com.music.HimmatSandhuSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind for the getters and send
 * the actions below with startService; state changes go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lies between play and onPrepared; only Playing and Paused count as prepared for
     * the duration, position and seek calls.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    static final String ACTION_PLAY = "com.music.HimmatSandhuSongs.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.music.HimmatSandhuSongs.audio.action.PAUSE";
    static final String ACTION_STOP = "com.music.HimmatSandhuSongs.audio.action.STOP";
    static final String ACTION_PREV = "com.music.HimmatSandhuSongs.audio.action.PREV";
    static final String ACTION_NEXT = "com.music.HimmatSandhuSongs.audio.action.NEXT";

    /**
     * A missing index reads as -1, which requestPlay takes as the playlist's current track.
     */
    static final String EXTRA_TRACK_INDEX = "com.music.HimmatSandhuSongs.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.music.HimmatSandhuSongs.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.music.HimmatSandhuSongs.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.music.HimmatSandhuSongs.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.music.HimmatSandhuSongs.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.music.HimmatSandhuSongs.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.music.HimmatSandhuSongs.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.music.HimmatSandhuSongs.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.music.HimmatSandhuSongs.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.music.HimmatSandhuSongs.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.music.HimmatSandhuSongs.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.music.HimmatSandhuSongs.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.music.HimmatSandhuSongs.broadcast.ERROR";

    /**
     * Name under which setDataSource asks AudioCacheService for the cache map; a URL with a
     * downloaded file in it plays from that file.
     */
    static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * One id for the playback notification, so each startForeground replaces the one shown before.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, so the playlist manager's static hand-over reaches it.
     */
    private static volatile AudioService instance;

    /**
     * Track to play when a playlist asked for by a PLAY request arrives (autoPlay set).
     */
    public int startIndex;
    /**
     * autoPlay and pendingPlaylistId together mark a PLAY waiting for its playlist;
     * playlistArrived takes only a playlist with that id while autoPlay is set, and then clears
     * both.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    /**
     * The last EXTRA_PLAYER_TYPE a PLAY carried; it is kept when a PLAY has none and is sent with
     * each state broadcast.
     */
    private int playerType;

    /**
     * Made with the service object, so runnables posted by handOver run on that thread's looper.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (instance == this)
            instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Example: the held playlist has id "a" and PLAY carries id "b" with a load intent, so
            // the index is parked in startIndex and the intent is sent. With id "a", or without a
            // load intent, requestPlay runs at once on the held playlist.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is loaded first; onPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                startIndex = index;
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent leaves nothing to wait for; pendingPlaylistId stays
                    // set, but playlistArrived ignores it without autoPlay.
                    autoPlay = false;
                }
            } else {
                requestPlay(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // changeTrack runs only when advance or previous returns true.
            if (playlist != null && playlist.advance(Playlist.AdvanceCause.MANUAL))
                changeTrack();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous())
                changeTrack();
        }
        // If the process dies the system does not recreate the service for these commands, so a
        // PLAY still waiting for its playlist is lost.
        return START_NOT_STICKY;
    }

    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Called on the playlist manager's thread; the service takes the playlist on its own.
     */
    private static void handOver(final Playlist p) {
        // instance is read once into a local so the runnable holds the service it checked; with no
        // running service the playlist is dropped.
        final AudioService service = instance;
        if (service != null && p != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(p);
                }
            });
        }
    }

    private void playlistArrived(Playlist p) {
        // Example: PLAY for playlist "b" at index 3 sets autoPlay, pendingPlaylistId "b" and
        // startIndex 3. A playlist "b" in which 3 is valid becomes the held playlist and starts
        // track 3. Another id, or an invalid index, is ignored and the request stays pending.
        if (autoPlay && p.id != null && p.id.equals(pendingPlaylistId) && p.isValidIndex(startIndex)) {
            autoPlay = false;
            pendingPlaylistId = null;
            playlist = p;
            play(startIndex);
            startIndex = 0;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The playlist's playerState takes the current state here; setState keeps it in step after
        // that.
        if (playlist != null)
            playlist.playerState = state;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the current track comes from the network rather than an asset or the cache.
     */
    public boolean isStreaming() {
        // stop leaves streaming set, so the state check keeps a stopped service from reporting a
        // stream.
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTrackTitle() {
        if (currentItem == null)
            return "";
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /**
     * Preparing is left out because the player's duration and position are only read once it has
     * prepared.
     */
    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * Milliseconds, or -1 when no track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Repeat and shuffle live on the playlist: with no playlist a set is dropped, and the
        // getters give OFF and SEQUENTIAL.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * index -1 asks for the playlist's current track. The track already playing goes on, and
     * paused resumes.
     */
    private void requestPlay(int index) {
        if (playlist == null)
            return;
        if (index == -1)
            index = playlist.getCurrentIndex();
        AudioItem item = playlist.getItem(index);
        // isSameTrack compares normalized URLs ignoring case, not indexes. Example: paused on
        // track 2, a PLAY with -1 (current index 2) resumes the same player without preparing
        // again, while a PLAY for track 4 goes to play(4). A PLAY for the track already playing
        // does nothing.
        if (state != PlaybackState.Stopped && AudioItem.isSameTrack(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            play(index);
        }
    }

    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        // An index with no item leaves the current playback untouched.
        if (item == null)
            return;
        // Order matters: the old player is released and the new index, item, Preparing state and
        // title are announced before the new player is made, so clients see the new track while it
        // prepares.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText();

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException e) {
            // An IOException from opening the source stops playback and reports the error.
            fail();
        }
    }

    /**
     * Assets open from the playlist folder, then by plain name; other items play the audio
     * cache's downloaded copy when there is one, otherwise their URL.
     */
    private void setDataSource(AudioItem item) throws IOException {
        // Reset for every track, so only a URL played without a cached copy counts as streaming.
        streaming = false;
        if (item.isAsset()) {
            AssetFileDescriptor fd = null;
            String folder = playlist.folder;
            if (folder != null && folder.length() > 0) {
                try {
                    // Example: folder "songs" and url "a.mp3" try "songs/a.mp3" first, then
                    // "a.mp3"; if the second also fails, the IOException reaches play, which calls
                    // fail.
                    fd = getAssets().openFd(folder + "/" + item.url);
                } catch (IOException e) {
                    // not in the folder: the plain name is tried next
                }
            }
            if (fd == null)
                fd = getAssets().openFd(item.url);
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
        } else {
            // When getCache gives no map, or the URL has no downloaded file in it, the URL is
            // streamed.
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
            if (cache != null && cache.isCached(item.url)) {
                player.setDataSource(cache.getPath(item.url));
            } else {
                streaming = true;
                player.setDataSource(item.url);
            }
        }
    }

    private void pause() {
        // Only a playing track pauses; in Preparing, Paused and Stopped the request is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * After Next or Prev: a playing or paused service plays the new track, a stopped one only
     * announces it.
     */
    private void changeTrack() {
        // A stopped service moves currentItem to the playlist's new current item and announces it
        // without making a player.
        if (state == PlaybackState.Stopped) {
            currentItem = playlist.getItem();
            broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
            sendNowPlayingText();
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    private void fail() {
        // stop runs first, so the Stopped broadcast comes before the error; currentItem is not
        // cleared, so the message still names the failed track.
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, getTrackTitle()));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * When the playlist cannot advance at the end of a track, the service stops and leaves the
     * foreground.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK stays on the track, so it is played again.
        if (playlist != null && playlist.advance(Playlist.AdvanceCause.TRACK_END))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        // Only Playing holds the foreground with the notification, and Paused and Stopped drop it
        // and remove the notification. Preparing leaves it as it is, so the notification stays up
        // from one track to the next.
        if (newState == PlaybackState.Playing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else if (newState != PlaybackState.Preparing)
            stopForeground(true);
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // Each call broadcasts, even when the state has not changed.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tapping it opens the playlist's owner activity.
     */
    private Notification buildNotification() {
        Intent intent = new Intent();
        intent.setClassName(this, playlist.ownerClass);
        intent.putExtra("fromNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each build.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentText(playlist.title)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }
}
