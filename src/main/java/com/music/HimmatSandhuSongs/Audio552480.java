/*
 * Shows one playlist of audio tracks in a RecyclerView under a control bar, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * either built at once in onCreate from string-array resources, or, when a saved copy exists,
 * loaded or expanded in the background by Audio552480_PlaylistManager, which answers with local
 * broadcasts that PlaylistManagerReceiver adopts. onStart binds both services and registers three
 * receivers, and onStop undoes all of it, so the service references and receivers are only live
 * between those two calls. Per-track context menu actions set a track as ringtone, notification or
 * alarm after permission round trips, share it, manage its download, or open a track-info dialog
 * filled by background lookup tasks. Shuffle and repeat modes live in shared preferences and are
 * copied to both the activity's playlist and the service's playlist.
 */
package com.music.HimmatSandhuSongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Besides being the screen, the activity is its own click listener for the control bar buttons and
 * receives track taps and context-menu creation from PlaylistAdapter through the two
 * PlaylistAdapter listener interfaces.
 */
public class Audio552480 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.TrackSelectionListener,
        PlaylistAdapter.TrackContextMenuListener
{
    // Activity position within the list of activity classes
    int activityIndex = -1;

    // Pending permission action
    private int pendingType = -1;
    /**
     * With pendingType (1 ringtone, 2 notification, 3 alarm), holds the track position whose sound
     * assignment waits on a permission answer; -1 in both means nothing is pending, and every
     * permission path resets them to -1 when it finishes or is refused.
     */
    private int pendingIndex = -1;

    /**
     * Only written by setControlColors, and only when it is given a colour other than -1.
     */
    private int backgroundColor;
    /**
     * Colour for the play, pause, prev and next icons and the time and title texts; applyIconTint,
     * called from onCreate with -1, replaces this initial value with one derived from the toolbar
     * theme when a theme resolves.
     */
    private int iconColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators in their inactive state; applyIconTint
     * recomputes it from iconColor, and updateShuffleIcon and updateRepeatIcon switch between it
     * and iconColor to show whether a mode is on.
     */
    private int accentColor = -536870913;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; showShareActionItem instead decides whether the share
     * item stays in the options menu as an always-shown action.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareActionItem = true;

    /**
     * Vertical scroll offset of the description ScrollView in the info dialog; saved in
     * onSaveInstanceState from the live view and reapplied in onPrepareDialog, and reset to 0
     * whenever a new lookup result arrives.
     */
    int trackInfoScrollY;

    /**
     * The info dialog's texts are kept in fields, not only in views, so onSaveInstanceState can
     * store them and a recreated activity can rebuild the dialog in onPrepareDialog without
     * running the lookup again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched while the progress dialog is up; it is parceled under
     * "GettingTrackInfo" and, when restored, makes onCreate ask for a fresh playlist load with a
     * maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup (metadata, asset or stream task); cancelling the progress dialog or
     * destroying the activity cancels it, and result callbacks clear it before posting their UI
     * work.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Restored from and saved under "LastBad7Html"; isNewHtml compares a live stream URL with it,
     * and a match makes onPrepareDialog show the info dialog at once instead of starting a
     * MetadataTask.
     */
    volatile String lastBadHtml;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True when Playlist.isSaved reports a stored playlist; it enables the reload or re-expansion
     * in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu has not been created
     * yet or the item was removed; startRefreshAnimation and stopRefreshAnimation do nothing
     * visible while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers a refresh animation requested before the refresh item existed; onCreateOptionsMenu
     * starts the animation once it finds the item, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set only when a saved playlist
     * exists.
     */
    private boolean needRefreshAction;
    /**
     * The playlist shown in the list. It is replaced by the resource-built list in onCreate, by
     * the manager's list on load or expansion, or by the service's own instance when the two match
     * on connection, so after that the list and the service share one object.
     */
    private Playlist currentPlaylist;
    private AudioCacheLoader cacheLoader;
    /**
     * When set, the first track plays once both a playlist and the service are available; onCreate
     * sets it false and both consumers clear it after one use.
     */
    private boolean autoPlayFirst;
    /**
     * True while the info dialog should be visible; both of its buttons and its cancel clear it,
     * and a restored true value makes onCreate request a fresh playlist load.
     */
    boolean showingTrackInfo;

    /**
     * The seek bar and text views are looked up lazily and cached; onStop drops seekBar and
     * trackTitleView so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text put into the title view by setTrackTitle; it is saved across recreation and
     * compared with the no_track string to decide whether the service's title may overwrite it.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so rapid shuffle or repeat toggles replace the visible
     * text instead of queuing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Created anew each time the cache service connects and cancelled in onStop.
     */
    private Audio552480.CacheSyncTask cacheSyncTask;
    /**
     * Each receiver field is null while unregistered; onStart registers only when null and onStop
     * unregisters and nulls it, so a receiver is never registered twice.
     */
    private Audio552480.AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Both service references come from the binders in the two ServiceConnection objects;
     * audioService is cleared only in onDestroy, cacheService in onStop.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;

    /**
     * serviceBound is set on connection; bindInProgress is set as soon as bindService is called
     * and cleared only in onStop, so onStart does not bind a second time while a connection is
     * still on its way.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindInProgress = false;
    /**
     * Visibility the blink task applies next; it flips each time the task runs.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted from background
     * lookup callbacks run on the UI thread where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; onServiceConnected or
     * refreshList plays it at most once and then resets it.
     */
    private int autoPlayTrack = -1;

    private static boolean defaultEnabled = true;

    /**
     * Request codes equal the pending types 1, 2 and 3, because setSoundWithPermission passes the
     * type as the request code and onRequestPermissionsResult maps it back to a RingtoneManager
     * type.
     */
    private static final int PERMISSION_WRITE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_ALARM = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_PERMISSION = 50;

    /**
     * Ids of the two managed dialogs handled by onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Static, so the ad decision in shouldShowAds is made once per process and shared by every
     * instance of this activity.
     */
    private static AppState adState = new AppState();

    /**
     * Display rotation at creation time.
     */
    private int lastRotation = -1;

    /**
     * Builds share text "title (artist, album, year)", leaving out empty parts and their commas,
     * adds the item's URL after a space when item.showsUrl(), uses the URL alone when the title is
     * empty, and wraps the result in the listening_to string. Example: title "T", artist "A", no
     * album, year "Y" gives "T (A, Y)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one of artist, album or year is
                // present; each branch joins the present parts with ", ", so album "B" alone gives
                // "T (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String extra = "";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum)
                            extra += ", " + album;
                        if (hasYear)
                            extra += ", " + year;
                    } else if (hasAlbum) {
                        extra += album;
                        if (hasYear)
                            extra += ", " + year;
                    } else if (hasYear) {
                        extra += year;
                    }
                    title = title + " (" + extra + ")";
                }

                // The URL goes after the parenthesis: "T (A)" with a shown URL becomes "T (A) "
                // followed by the URL.
                if (item.showsUrl()) {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + item.url;
                }
                nowPlayingText = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }
        // Even a null item yields text, because the (possibly empty) string is always formatted
        // through the listening_to resource.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes PlaylistManagerReceiver expand the playlist instead.
     */
    private void requestLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.music.HimmatSandhuSongs.Audio552480.PlaylistManager.action.LOAD",
                null, this, Audio552480_PlaylistManager.class);
        intent.putExtra(
                "com.music.HimmatSandhuSongs.PlaylistManager.extra.FILENAME",
                "Audio552480_playlist.json");
        intent.putExtra(
                "com.music.HimmatSandhuSongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Shows the info dialog for a live stream from a metadata result. It may be called from a
     * lookup callback, so it clears the lookup state first and posts all dialog work to the UI
     * handler.
     */
    void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // rebuilds it and runs onPrepareDialog, which starts a new lookup.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcast = "";

                    String newLine = System.getProperty("line.separator");

                    // PlaylistResult.empty() is compared by identity, so only that shared empty
                    // result takes the no-data branch with the title alone.
                    if (result != null && result != PlaylistResult.empty()) {
                        String description = result.getDescription();
                        // A non-empty stream description is placed under the title after a blank
                        // line.
                        if (description.length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + description;
                        else
                            trackInfoTitle = item.title;

                        // The station block is five lines: online or offline (online is any
                        // non-zero value), current and unique listeners, peak listeners, maximum
                        // listeners, and a bitrate line with no trailing separator.
                        shoutcast += (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine;
                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + newLine;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so values from an earlier file lookup do
                    // not appear; onPrepareDialog hides each section whose text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onCreateDialog only on first use and onPrepareDialog every
                    // time, and onPrepareDialog fills the views from the fields set above.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    // Checks that a cached file is present on storage.
    private boolean cachedFileExists(String path) {
        // Returns false without touching storage when the cache service is unbound or the path is
        // null or empty; otherwise the stored path is resolved through cacheService.getPath before
        // the existence check.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getPath(path)).exists();
    }

    /**
     * Background pass that brings the cache entries of the shown playlist in line with storage
     * and, when the audio service is bound, with playback state. The activity field must be set
     * before execute, as cacheServiceConnection does, because doInBackground reads every input
     * through it; the result is a Boolean saying whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio552480 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true whenever an entry is changed, so onPostExecute redraws the list only
            // when needed.
            boolean updated = false;

            // Nothing is checked without both a playlist and a cache service; the task then
            // reports no change.
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                // Storage counts as present when mounted read-write or read-only, since only the
                // existence of files is checked here.
                String storageState = Environment.getExternalStorageState();
                boolean hasStorage = Environment.MEDIA_MOUNTED.equals(storageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Read once per pass; it decides below whether queued downloads are restarted.
                boolean cachePreloadEnabled = CacheSettings.isEnabled();

                // With the audio service bound, the loop also corrects playing, streaming and
                // paused statuses; without it, the else branch only reconciles file presence.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    AudioItem item;

                    // The service's current item is used only when the service holds this
                    // playlist; otherwise AudioItem.empty() is used, so no row is treated as the
                    // playing track through a playlist match.
                    if (isCurrentPlaylist)
                        item = activity.audioService.getCurrentItem();
                    else
                        item = AudioItem.empty();

                    // isCancelled is checked before each item so onStop's cancel ends the pass
                    // early.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem loopItem = activity.currentPlaylist.getItem(i);
                        if (loopItem == null)
                            continue;

                        String url = loopItem.url;
                        // The comparison ignores case after normalizeUrl on both sides; a null URL
                        // on either side makes sameTrack false.
                        boolean sameTrack = item != null && loopItem.url != null && item.url != null &&
                                (AudioItem.normalizeUrl(loopItem.url).equalsIgnoreCase(
                                        AudioItem.normalizeUrl(item.url)));

                        // Items without a cache entry skip reconciliation but can still get a
                        // playing status below.
                        if (activity.cacheService.hasEntry(url)) {
                            CacheItem cache = activity.cacheService.getItem(url);

                            // An entry flagged as having a file is marked not downloaded when
                            // storage is missing or the file is gone. An entry with status
                            // DOWNLOADED but no file flag is marked downloaded again if its file
                            // exists, or reset to NONE.
                            if (cache.hasFile) {
                                if (!(hasStorage && activity.cachedFileExists(cache.filePath))) {
                                    // Update cache for this item.
                                    activity.cacheService.setDownloaded(url, false);
                                    updated = true;
                                }
                            } else if (cache.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                if (hasStorage && activity.cachedFileExists(cache.filePath))
                                    activity.cacheService.setDownloaded(url, true);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.DownloadStatus.NONE);
                                updated = true;
                            }

                            // The status is read from the CacheItem fetched before the updates
                            // above.
                            CacheItem.DownloadStatus status = cache.status;

                            // See if we need to restart queued items.
                            if (cachePreloadEnabled && status == CacheItem.DownloadStatus.QUEUED) {
                                // Queued items are restarted only while preload is enabled, and
                                // only for cacheable items that are not live streams.
                                if (loopItem.isCacheable() && !loopItem.streamType.isLive())
                                    activity.cacheService.download(loopItem.url);
                            }

                            // See if we need to stop updating status for an item that is no longer playing.
                            else if ((status == CacheItem.DownloadStatus.PLAYING ||
                                    status == CacheItem.DownloadStatus.STREAMING) &&
                                    !(isCurrentPlaylist && sameTrack)) {
                                // A row left as PLAYING or STREAMING that is not the service's
                                // current track of this playlist is set to STOPPED.
                                activity.cacheService.setStatus(url, CacheItem.DownloadStatus.STOPPED);
                                updated = true;
                            }
                        }

                        // See if we need to update the current item.
                        if (isCurrentPlaylist && sameTrack) {
                            // The current track takes STREAMING or PLAYING from the service while
                            // playing, or PAUSED while paused; a stopped service leaves the status
                            // untouched.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(url, CacheItem.DownloadStatus.STREAMING);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.DownloadStatus.PLAYING);
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.DownloadStatus.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Same file reconciliation as above without any playback status handling,
                    // since no service state is available.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem loopItem = activity.currentPlaylist.getItem(i);
                        if (loopItem == null)
                            continue;

                        String url = loopItem.url;
                        if (activity.cacheService.hasEntry(url)) {
                            CacheItem cache = activity.cacheService.getItem(url);

                            if (cache.hasFile) {
                                if (!(hasStorage && activity.cachedFileExists(cache.filePath))) {
                                    // Update cache for this item.
                                    activity.cacheService.setDownloaded(url, false);
                                    updated = true;
                                }
                            } else if (cache.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                if (hasStorage && activity.cachedFileExists(cache.filePath))
                                    activity.cacheService.setDownloaded(url, true);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.DownloadStatus.NONE);
                                updated = true;
                            }
                        }
                    }
                }
            }

            // Boxed so the raw AsyncTask can return it as an Object; onPostExecute casts it back.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; the adapter is redrawn only when the pass was not cancelled,
            // changed something, and the list still exists.
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Loads the ad into contentAdLayout once the base class reports that the ad layout is ready.
     */
    @Override
    public final void onAdLayoutReady() {
        super.onAdLayoutReady();
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Return from the system write-settings screen. The result code is ignored because
     * canWriteSettings is checked again directly; if granted and a sound assignment is pending, it
     * continues through the storage permission step, otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == REQUEST_WRITE_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1)
                    setSoundWithPermission(pendingType, pendingIndex);
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar dispatch. Play, pause and stop go to the service as intents and need it bound.
     * Prev and next go to the service only when it holds this playlist, and otherwise move the
     * local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The shown playlist is handed to the service first, so the PLAY intent starts
                    // from this playlist at its current index (0 when there is no playlist).
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (currentPlaylist != null) {
                        trackIndex = currentPlaylist.getCurrentIndex();
                    }
                    intent.putExtra("com.music.HimmatSandhuSongs.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 is sent with every play request from this screen.
                    intent.putExtra("com.music.HimmatSandhuSongs.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio552480_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another playlist or none, prev and next only move this
                // playlist's current index and redraw the rows; nothing starts playing.
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceCause.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other stored mode counts as
                // not sequential and switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = currentRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row position as its item id and
     * the group id as the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected decodes; an invalid position gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            final AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the generic title
                // is shown.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption) {
                // The ringtone entry is also withheld on devices without telephony, matching the
                // check in setAsSound.
                if (isPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getPrefix()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio552480_activity_title);
    }

    /**
     * Decided once per process through the static adState. The first operand compares two equal
     * constants and is therefore false, so ads are enabled exactly when AdProvider returns a
     * provider.
     */
    @Override
    protected final boolean shouldShowAds() {
        if (!adState.initialized) {
            adState.adsEnabled = !"none".equals("none") || AdProvider.getProvider(this) != null;

            adState.initialized = true;
        }

        return adState.adsEnabled;
    }

    @Override
    protected final void setLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A colour of -1 leaves the control bar background unchanged; the tint is always applied, and
     * applyIconTint itself treats -1 as "use the toolbar theme".
     */
    @Override
    protected final void setControlColors(int color, int tintColor) {
        if (color != -1) {
            backgroundColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(backgroundColor);
        }
        applyIconTint(tintColor);
    }

    /**
     * Applies a shuffle mode to the shown playlist, reshuffling it when turned on, and then to the
     * service's playlist, so both agree on the order where possible. The mode is stored under
     * PLAYLIST_MODE, and a toast appears only for a non-empty message, so menu choices, which pass
     * null, are silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }

        Playlist playlist = null;
        if (audioService != null)
            playlist = audioService.getPlaylist();

        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Turning shuffle on tries to give the service the same order as the list: the
            // activity's order is copied when the sizes agree, otherwise the service's playlist
            // shuffles itself.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                if (currentPlaylist != null) {
                    Playlist p = currentPlaylist;
                    if (p != null && p.shuffleOrder != null) {
                        // Example: the service playlist has 10 items and the local order has 10
                        // entries, so it is copied; with 8 entries it is not. An empty or missing
                        // service item list accepts any order.
                        if (playlist.items == null || playlist.items.size() == 0 ||
                                p.shuffleOrder.size() == playlist.items.size()) {
                            // A new list, so later reshuffles of one playlist do not change the
                            // other's order.
                            playlist.shuffleOrder = new ArrayList<>(p.shuffleOrder);
                            copied = true;
                        }
                    }
                }
                if (!copied)
                    playlist.shuffle();
            }
        }
        // The icon is updated even when neither playlist exists, so the control still reflects the
        // chosen mode.
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so currentShuffleMode, which reads this key, sees
                // the new mode at once.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in accentColor; SHUFFLE keeps the current drawable and
     * tints it iconColor, so an active mode stands out.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the shown playlist, updates the icon, stores it
     * under REPEAT_MODE and shows the message as a toast when it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in accentColor; ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the plain icon, both in iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Two filters are set in a row; the later setColorFilter call replaces the
                    // earlier one, so the icon ends up in iconColor.
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id; back or
     * outside taps go to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * The service's playing state counts only when it holds this playlist, so the list of another
     * screen's playlist never shows pause. Exactly one of the play and pause buttons is visible
     * afterwards.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean controlPlaying = playing && isCurrentPlaylist();

        // The buttons are found lazily in case this runs before they were cached.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (controlPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (controlPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml; a null URL gives false.
     */
    private boolean isNewHtml(String url)
    {
        if (url != null && !url.equals(lastBadHtml))
            return true;
        else
            return false;
    }

    /**
     * Sets item index as ringtone (1), notification (2) or alarm (3), or waits for
     * permission to do so. The pair is kept in pendingType and pendingIndex so the permission
     * callbacks can finish the job. Every end path resets both to -1.
     */
    private void setSoundWithPermission(int type, int index) {
        // The pair is stored before any dialog or request so the asynchronous answers can find the
        // track again.
        pendingType = type;
        pendingIndex = index;

        // Only WRITE_EXTERNAL_STORAGE is checked here; the system write-settings permission was
        // handled by the caller before this point.
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Use a system dialog for the first request and our own
            // for subsequent requests.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The pending type is used as the request code, so
                                        // onRequestPermissionsResult sees 1, 2 or 3 and knows
                                        // which sound to set.
                                        ActivityCompat.requestPermissions(Audio552480.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Cancel or any other button drops the pending action.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With storage permission granted, the type maps straight to a RingtoneManager type;
            // an unknown type does nothing but still clears the pending pair.
            switch (type) {
                case 1: setAsSound(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(index, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Explains the need for the system write-settings permission, stores the pending action, and
     * on OK opens the system screen for this package; onActivityResult continues the action when
     * the user comes back with the permission granted.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.music.HimmatSandhuSongs"));
                                // Started for a result so the return arrives in onActivityResult
                                // under REQUEST_WRITE_PERMISSION.
                                startActivityForResult(intent, REQUEST_WRITE_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast is created on first use and
     * then only has its text replaced.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Chooses the icon and accent colours and applies them to the control bar. A tint of -1 means
     * take the toolbar theme's colour; if no toolbar theme resolves, iconColor keeps its previous
     * value.
     */
    private void applyIconTint(int tintColor)
    {
        if (tintColor == -1) {
            int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context themedContext = ThemeUtils.wrapTheme(this, resId);
                iconColor = ThemeUtils.themeColor(themedContext);
            }
        }
        else
            iconColor = tintColor;

        // The accent starts equal to the icon colour and becomes the theme's secondary text colour
        // for that icon colour when a toolbar theme exists.
        accentColor = iconColor;
        int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context themedContext = ThemeUtils.wrapTheme(this, resId);
            accentColor = ThemeUtils.secondaryTextColor(themedContext, iconColor);
        }

        // Play, pause, prev, next and the three texts take iconColor; shuffle and repeat take
        // accentColor here until their update methods pick a colour by mode.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(iconColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(iconColor);
        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(iconColor);
    }

    /**
     * The total-time view is looked up on first use; nothing happens when the layout has no such
     * view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Makes index the current track and asks the service to play it from the shown playlist.
     * Nothing plays when the adapter's playlist has no item there or the service is not bound.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(index);

        // The item is read from the adapter's playlist, which refreshList keeps equal to
        // currentPlaylist.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            Playlist playlist = playlistAdapter.playlist;
            if (playlist != null)
                item = playlist.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                // Auto-play is switched off before the explicit PLAY intent.
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.music.HimmatSandhuSongs.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes refreshPlayerUi treat the title as missing
                // and write the service's title for the new track.
                trackTitleView = null;

                // Bind service if not bound
                if (!serviceBound) {
                    // The bind branch is reached only when audioService is still set after
                    // onServiceDisconnected, since the reference outlives the binding.
                    bindInProgress = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else
                    refreshPlayerUi();
            }
        }
    }

    /**
     * Starts SetRingtoneService for one track. It needs mounted storage and a valid index, refuses
     * live streams, and refuses ringtones on devices without telephony; each refusal is a long
     * toast naming the sound type.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist playlist = null;
            if (currentPlaylist != null)
                playlist = currentPlaylist;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Example: on a device reporting PHONE_TYPE_NONE a ringtone request stops
                        // here, while notification and alarm requests continue.
                        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else {
                            // The service gets the item, the playlist folder and the
                            // RingtoneManager type; its outcome comes back as the RINGTONE_SET or
                            // ERROR broadcast registered in onStart.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.music.HimmatSandhuSongs.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.music.HimmatSandhuSongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.music.HimmatSandhuSongs.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Connection to AudioService. On connect it refreshes the player UI, resumes the paused blink,
     * reconciles the playlists, and then plays any pending auto-play track.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference from which the service is taken; the steps below
            // check audioService for null before using it.
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused service on this playlist restarts the blinking of the current time, which
            // was not running in a freshly created activity.
            if (audioService != null && isCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    if (!blinkTimer.running) {
                        blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.intervalMillis);
                        blinkTimer.running = true;
                    }
                }
            }

            // A service with no playlist receives this one; a service whose playlist matches this
            // one keeps its own instance, which the activity and adapter adopt so the current
            // index and state are shared. A non-matching playlist is left alone.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (currentPlaylist.matches(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested track takes precedence over playing the first track; both flags are
                // cleared so the request is served only once, whether here or in refreshList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }

            }

            // Icons follow the persisted modes, so they are right even when the service's playlist
            // belongs to another screen.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        // Only the flag is cleared; audioService keeps the old reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * The current-time view is looked up on first use and then cached.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, and callers only pass the three types.
     */
    private String getSoundName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText is updated even when the view is missing, so it can be saved and compared with
     * no_track elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Connection to AudioCacheService. On connect it makes the service use "audio_cache.dat",
     * merges this screen's own cache file into it when that file exists, and then starts a
     * CacheSyncTask for the shown playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheBound = true;

            final String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // With no map loaded the shared file is simply selected. When another file is
                // active, the service switches to the shared one directly if no current name is
                // known, or stores and writes the current map first.
                if (cacheService.audioCacheMap == null) {
                    cacheService.selectFile(cacheFilename, false);
                } else if (!cacheFilename.equals(cacheService.currentFilename)) {
                    if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                        cacheService.selectFile(cacheFilename, true);
                    } else {
                        // The outgoing map is stored with putCache and written with saveFile
                        // before selectFile replaces it.
                        AudioCacheService.putCache(cacheService.currentFilename, cacheService.audioCacheMap);
                        cacheService.saveFile(cacheService.currentFilename);
                        cacheService.selectFile(cacheFilename, false);
                    }
                }
            }

            final String itemFileName = "Audio552480_cache.dat";
            if (itemFileName.length() > 0) {
                // The per-screen file is handed to AudioCacheLoader with MERGE_AND_DELETE only
                // when isNotFound says it exists and it is not the file already in use.
                if (!AudioCacheService.isNotFound(cacheService, itemFileName) && !itemFileName.equals(cacheService.currentFilename)) {
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("com.music.HimmatSandhuSongs.extra.FILENAME", itemFileName);
                    intent.putExtra("com.music.HimmatSandhuSongs.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }

            // A new task per connection; the activity must be set before execute because
            // doInBackground reads all state through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio552480.this;
            cacheSyncTask.execute();
        }

        // On disconnect only the bound flag and cacheLoader are cleared; cacheService is cleared
        // in onStop.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Toggles the current time view while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing toggles until the current-time view has been looked up.
            if (currentTimeView == null)
                return;

            // INVISIBLE, not GONE, so the hidden time keeps its space and the control bar does not
            // shift while blinking.
            if (blinkVisible)
                currentTimeView.setVisibility(View.VISIBLE);
            else
                currentTimeView.setVisibility(View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Returns "audio_event", from the lower-cased prefix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion of the playlist in the manager service and shows the refresh
     * animation until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.music.HimmatSandhuSongs.Audio552480.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio552480_PlaylistManager.class);

        // The empty playlist carries the name, automatic expansion, the persisted modes and this
        // class as owner, and is handed to the manager through its static setCurrentPlaylist
        // before the service starts.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio552480/playlist_994839_762574_552480";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleSetting = currentShuffleMode();
        builder.repeatSetting = currentRepeatMode();
        builder.ownerClass = getClass().getName();

        Audio552480_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager gets resource ids, not the strings, for the four parallel track arrays, plus
        // the JSON file name and a flag to save the result after expanding.
        intent.putExtra("com.music.HimmatSandhuSongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552480_track_files);
        intent.putExtra("com.music.HimmatSandhuSongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552480_track_titles);
        intent.putExtra("com.music.HimmatSandhuSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552480_track_descriptions);
        intent.putExtra("com.music.HimmatSandhuSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552480_track_types);
        intent.putExtra("com.music.HimmatSandhuSongs.PlaylistManager.extra.FILENAME", "Audio552480_playlist.json");
        intent.putExtra("com.music.HimmatSandhuSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on the first call and swapping
     * the playlist afterwards, restores the saved scroll position, and serves any pending
     * auto-play request.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        // Position saved by saveListIndex under "listIndex" in this activity's preferences,
        // defaulting to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }

        // Auto-play waits until both a playlist and the service exist; otherwise the request stays
        // pending for onServiceConnected.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist.
                // Example: paused on this same playlist means no restart, so the user's paused
                // position is kept.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(autoPlayTrack);
                // The request is cleared even when it was not acted on.
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(0);
                autoPlayFirst = false;
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void updateServicePlaylist(Playlist playlist)
    {
        // When the service already has a playlist that is not equal to the shown one but matches
        // the new one, the current track index is carried over so the list highlights what the
        // service is playing.
        if (audioService != null && playlist != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                // A static check on Playlist state, called before the comparison.
                Playlist.verifyState();
                Playlist current = currentPlaylist;
                boolean samePlaylist = true;
                // Two separate objects count as the same playlist only when every listed field is
                // equal; the same instance needs no comparison.
                if (current != sp) {
                    samePlaylist = current != null
                            && ObjectUtils.equal(sp.name, current.name)
                            && ObjectUtils.equal(sp.id, current.id)
                            && ObjectUtils.equal(sp.ownerClass, current.ownerClass)
                            && ObjectUtils.equal(sp.folder, current.folder)
                            && ObjectUtils.equal(sp.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(sp.expansionMode, current.expansionMode)
                            && ObjectUtils.equal(sp.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(sp.expanderState, current.expanderState)
                            && ObjectUtils.equal(sp.items, current.items)
                            && ObjectUtils.equal(sp.shuffleOrder, current.shuffleOrder);
                }
                if (!samePlaylist) {
                    // A service playlist that does not match the new one is left alone, and the
                    // new playlist is not handed over.
                    if (!sp.matches(playlist))
                        return;

                    // Setting the current index allows a paused service to resume on the
                    // same index.
                    int index = sp.getCurrentIndex();
                    // The service playlist's index is kept when it still points at the service's
                    // current track. Otherwise the new playlist is searched for that track, first
                    // by equals and then by URL ignoring case. Example: the playing track moved
                    // from position 2 to 4, so index becomes 4.
                    if (index == -1 || !AudioItem.isSameTrack(sp.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        index = -1;
                        if (serviceItem != null) {
                            // Try to match on equality
                            if (playlist.items != null) {
                                int c = playlist.items.size();
                                for (int i = 0; i < c; ++i) {
                                    if (serviceItem.equals(playlist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // Try to match on URL
                            if (index == -1) {
                                String serviceUrl = serviceItem.url;
                                if (playlist.items != null && serviceUrl != null) {
                                    int c = playlist.items.size();
                                    for (int i = 0; i < c; ++i) {
                                        if (serviceUrl.equalsIgnoreCase(playlist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When no match was found the index is -1 and the new playlist keeps its own
                    // current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied from the service, and saveListIndex later stores it
                // under "playerState".
                playlist.playerState = audioService.getPlaybackState();
            }
            // The service receives the playlist in every case that reached this point, including
            // when it had no playlist before.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets up the screen in a fixed order: controls and listeners, the list, this class's index,
     * restored state, the auto-play request, then the playlist source, and finally volume keys,
     * ads and tint. Services are not bound here but in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the three receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio552480_activity_title);
        }

        // Inflate music controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is inflated from music_controls; NO_ID keeps the inflated root's own id instead
        // of giving it the stub's id, and a failed inflation hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so item changes skip a full relayout.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        // Finds this class's position among the package-relative names in activity_000_classes, or
        // -1 when absent; the share fallback uses it to name this screen.
        if (activityIndex == -1) {
            String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String prefix = getPackageName() + ".";
            int found = -1;
            for (int i = 0, count = classes.length; i < count; ++i) {
                if (className.equals(prefix + classes[i])) {
                    found = i;
                    break;
                }
            }
            activityIndex = found;
        }

        boolean refreshPlaylist = false;

        // A recreated activity restores dialog state, the lookup in progress, the title and the
        // menu flags. refreshPlaylist is set when the dialog was open or a lookup was pending,
        // which forces a fresh playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            refreshPlaylist = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                refreshPlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is shown again at once from the saved text, before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated activity does not play the requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit track request auto-plays; playing the first track is switched off.
        autoPlayFirst = false;

        // If the manager is already working, the activity waits for its broadcast and only
        // restores the flags and the animation. With a saved playlist it asks for a load.
        // Otherwise it builds the list from resources and shows it at once.
        if (!Audio552480_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isSaved(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Max age is 0 when track info must be restored, otherwise 24 hours.
                requestLoad((showingTrackInfo || refreshPlaylist) ? 0L : Audio552480_PlaylistManager.TWENTY_FOUR_HOURS);
            } else {
                // The list is built from four parallel string arrays, with DEFAULT expander state
                // and the persisted shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio552480/playlist_994839_762574_552480";
                builder.state = Playlist.PlaylistBuilder.ExpanderState.DEFAULT;
                Resources resources = getResources();
                final String[] files = resources.getStringArray(R.array.Audio552480_track_files);
                final String[] titles = resources.getStringArray(R.array.Audio552480_track_titles);
                final String[] descriptions = resources.getStringArray(R.array.Audio552480_track_descriptions);
                final String[] types = resources.getStringArray(R.array.Audio552480_track_types);
                builder.setTracks(files, titles, descriptions, types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleSetting = currentShuffleMode();
                builder.repeatSetting = currentRepeatMode();
                builder.ownerClass = getClass().getName();
                currentPlaylist = builder.build();

                // Shown right away, without waiting for any service or broadcast.
                refreshList();
            }
        } else {
            // On a first creation the flags are computed from the saved playlist; after recreation
            // the restored values stay.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isSaved(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion still running from before recreation keeps its animation.
            if (Audio552480_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means the icon colour comes from the toolbar theme.
        applyIconTint(-1);
    }

    /**
     * Builds the two managed dialogs; their contents are filled in onPrepareDialog, which runs on
     * every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                // OK and cancel both mark the dialog as no longer shown, so it is not saved as
                // open.
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        };

                return new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, clickListener).
                        setOnCancelListener(cancelListener).
                        create();
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the lookup and removes the dialog so the
                // next request builds it afresh. Without a running task nothing is reset.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            }
                        };
                dialog.setOnCancelListener(cancelListener);
                return dialog;
            }
            // Other ids go to the base class.
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Inflates the list menu, then keeps the share item as an always-shown action with its icon or
     * removes it, and keeps the refresh item only when a saved playlist exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareActionItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is remembered for the animation, and an animation requested earlier
        // starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its extra items and supplies the return value.
        return super.createExtraOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any lookup so its callbacks do not post dialog work to a finished activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the list menu. Shuffle choices leave handled false, so the base class also sees
     * them; repeat choices need a playlist; share builds the now-playing text from the service,
     * the shown playlist or the screen title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();
        // Stop is sent only when the service is bound, but the item counts as handled either way.
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before the list is replaced by the expansion.
            saveListIndex();
            expandPlaylist();
            handled = true;

            getEventName();
            getString(R.string.Audio552480_activity_title);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            String playingText = "";
            // With a track in the service, its title is used unless it equals the no_track text,
            // and the URL is appended after a space when the item shows its URL.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0) {
                    String noTrack = getString(R.string.no_track);
                    if (!title.equals(noTrack))
                        playingText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.showsUrl()) {
                        String url = audioItem.url;
                        if (playingText.length() > 0)
                            playingText = playingText + " ";
                        playingText = playingText + url;
                    }
                }
            } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                // Without a service track, the shown playlist's current item is described instead.
                playingText = buildNowPlayingText(currentPlaylist.getItem());
            }
            // When no text could be built, the share text names this screen using its index from
            // onCreate.
            if (playingText.length() == 0)
                playingText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
            startActivity(sendIntent);
            handled = true;
        }

        // Unhandled items, including shuffle choices, go to the base class.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                handled = true;
        }

        return handled;
    }

    /**
     * The list position and playback snapshot are saved each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills the five sections from the stored fields. For the progress
     * dialog, starts the lookup that matches the track: metadata for live streams, asset tags for
     * packaged files, stream tags otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                // An empty title falls back to the track_has_no_title text.
                if (textView != null)
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown together when the value
                // is non-empty and hidden together otherwise; album, year, station and description
                // below follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Set scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the dialog's views are laid
                            // out, restoring the offset saved before recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }

        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // With no item the progress dialog is simply removed, posted to the handler instead of
            // done inside this call.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.streamType.isLive()) {
                    // A live stream URL equal to lastBadHtml skips the MetadataTask and shows the
                    // dialog with no station data.
                    if (isNewHtml(item.url)) {
                        trackInfoItem = item;

                        // The task is stored before execute so cancel and onDestroy can stop it.
                        MetadataTask metadataTask = new MetadataTask(new MetadataCallback(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, PlaylistResult.empty());
                    }
                } else {
                    trackInfoItem = item;

                    // One callback serves both file lookups. It clears the lookup state and posts
                    // to the UI thread, where an empty tag title falls back to the playlist title
                    // and the station block is emptied.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfoResult(final String title, final String album,
                                                      final String artist, final String year) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Packaged assets are read through an AssetFileDescriptor; the method returns
                    // afterwards so a stream lookup does not also start.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filePath = item.url;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "music" and url "a.mp3" open "music/a.mp3". A playlist still
                            // loading after recreation has no folder yet.
                            String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                            if (folder != null && !("".equals(folder)))
                                filePath = folder + "/" + filePath;
                            // openFd throws IOException when the asset cannot be opened, for
                            // example a compressed or missing file.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the lookup state is cleared and the dialog opens with the
                            // playlist's own title and description.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        showTrackInfo(item, PlaylistResult.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }

                    // Anything else is looked up by URL.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.url});
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat entries that match the persisted
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                MenuItem mode = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null)
                    mode.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();

                // OFF and any unlisted repeat mode check the "off" entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem mode = subMenu.findItem(id);
                if (mode != null)
                    mode.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the pending types, so codes 1, 2 and 3 each map to a RingtoneManager type.
     * A grant sets the sound for pendingIndex; a refusal or an empty result does nothing. Other
     * codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case PERMISSION_WRITE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_WRITE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_WRITE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is dropped after any answer, granted or not.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * When the activity returns from being stopped and a saved playlist exists, the ad is
     * refreshed and the playlist updated from the manager's last status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            // Refresh the ad for this activity.
            AdHelper.refresh();

            PlaylistStatus status = Audio552480_PlaylistManager.readStatus(this);
            // An expanded playlist is expanded again; a saved one is reloaded with a maximum age
            // of 24 hours. Any other status leaves the list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestLoad(Audio552480_PlaylistManager.TWENTY_FOUR_HOURS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, lookup, title and menu state under the same keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Cause the current track to be parceled.
        if (this.trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);

        // Saved even when null.
        bundle.putString("LastBad7Html", this.lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is left out and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on each start, so a preference changed elsewhere applies
        // after returning.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the background player service
        if (!serviceBound && !bindInProgress) {
            // Set before bindService so a repeated onStart before the connection arrives does not
            // bind again.
            bindInProgress = true;
            Intent intent = new Intent("com.music.HimmatSandhuSongs.audio.action.START",
                    null, this, AudioService.class);
            // The bind intent carries the START action and player type 0.
            intent.putExtra("com.music.HimmatSandhuSongs.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the audio cache service
        if (!cacheBound)
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register the service receiver
        if (serviceReceiver == null) {
            // State, now-playing text, position, track change and error broadcasts from the audio
            // service all go to AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.music.HimmatSandhuSongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.music.HimmatSandhuSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.music.HimmatSandhuSongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.music.HimmatSandhuSongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.music.HimmatSandhuSongs.broadcast.ERROR");
            // The default category is added to all three filters.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                broadcastManager.registerReceiver(serviceReceiver, intentFilter);
        }

        // Register the ringtone receiver
        if (ringtoneReceiver == null) {
            // The outcome of a ringtone assignment started in setAsSound.
            IntentFilter intentFilter = new IntentFilter("com.music.HimmatSandhuSongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.music.HimmatSandhuSongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Register the playlist receiver
        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error broadcasts from this screen's playlist
            // manager.
            IntentFilter intentFilter = new IntentFilter("com.music.HimmatSandhuSongs.Audio552480.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.music.HimmatSandhuSongs.Audio552480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.music.HimmatSandhuSongs.Audio552480.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.music.HimmatSandhuSongs.Audio552480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.music.HimmatSandhuSongs.Audio552480.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Shows the idle state until the service connects, since audioService may still be null
        // here.
        refreshPlayerUi();
    }

    /**
     * Undoes onStart in reverse: saves the playlist if the manager is idle, cancels the cache
     * sync, unbinds both services, unregisters the receivers, drops cached views and stops the
     * refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, so that work is not
        // overlapped.
        if (playlistExpandable) {
            if (!Audio552480_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // The sync task reads cacheService, which is cleared just below, so it is cancelled first.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the background player service, also while its binding is still on the way
        if (serviceBound || bindInProgress) {
            // Each bindService from onStart or playTrack is paired with this unbind, even when the
            // connection has not arrived yet.
            unbindService(serviceConnection);
            serviceBound = false;
            bindInProgress = false;
        }

        // Unbind the audio cache service
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            // With cacheService null, the download actions in onContextItemSelected fall back to
            // sending intents to the cache service.
            cacheService = null;
        }

        // Unregister the service receiver
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        // Unregister the ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears a pending animation request, so the next menu creation does not start one.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Acts on a long-press menu choice. The item id is the row position and the group id the
     * action; -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Sound assignment needs the system write-settings permission first and storage
            // permission second; setSoundWithPermission or the write-settings dialog take it from
            // there.
            case 1: {
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                    return true;
                }
                break;
            }

            case 2: {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                    return true;
                }
                break;
            }

            case 3: {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                    return true;
                }
                break;
            }

            // Shares the pressed track's text; a missing item or playlist shows an error toast and
            // leaves the choice unhandled.
            case 4: {
                if (showShareOption) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            // Download the track and play it when done. A PLAY intent for AudioService, carrying a
            // PendingIntent that reloads the playlist file, is wrapped in a PendingIntent for the
            // download to fire on completion. Live streams and non-cacheable items are ignored.
            case 11: {
                if (this.currentPlaylist != null) {
                    final AudioItem audioItem = this.currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLive()) {
                        // Fresh request codes keep the two PendingIntents from being matched to
                        // earlier ones with the same action, since PendingIntent matching ignores
                        // extras.
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.currentPlaylist;
                        final String title = audioItem.title;

                        Intent playIntent = new Intent("com.music.HimmatSandhuSongs.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.music.HimmatSandhuSongs.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.music.HimmatSandhuSongs.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.music.HimmatSandhuSongs.extra.PLAYLIST_ID", playlist.id);
                        // The manager prefix, playlist id and title let the play request find this
                        // playlist again after the activity is gone.
                        playIntent.putExtra("com.music.HimmatSandhuSongs.extra.PLAYLIST_MANAGER_PREFIX", Audio552480_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.music.HimmatSandhuSongs.extra.TITLE", title);
                        Intent loadIntent = Audio552480_PlaylistManager.createLoadIntent(this, "Audio552480_playlist.json");
                        int loadRequestCode = IdGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                        playIntent.putExtra("com.music.HimmatSandhuSongs.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null) {
                            // A bound cache service starts the download directly; otherwise the
                            // same URL and auto-play PendingIntent travel in a DOWNLOAD intent.
                            if (this.cacheService != null)
                                this.cacheService.startDownload(audioItem.url, false, true, autoPlayIntent);
                            else {
                                Intent intent = new Intent("com.music.HimmatSandhuSongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.music.HimmatSandhuSongs.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.music.HimmatSandhuSongs.extra.AUTOPLAY", true);
                                intent.putExtra("com.music.HimmatSandhuSongs.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio552480_activity_title);
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }

            // Plain download without auto-play, under the same cacheable and not-live rule.
            case 12: {
                if (this.currentPlaylist != null) {
                    final AudioItem audioItem = this.currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLive()) {
                        if (this.cacheService != null)
                            this.cacheService.download(audioItem.url);
                        else {
                            Intent intent = new Intent("com.music.HimmatSandhuSongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.music.HimmatSandhuSongs.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.music.HimmatSandhuSongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            // Cancelling needs the bound cache service, because the status is read from its map;
            // the cancel request goes to FileDownloader with the URL, a time stamp and the current
            // cache file name.
            case 13: {
                if (this.currentPlaylist != null && this.cacheService != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        AudioCacheService service = this.cacheService;
                        String url = audioItem.url;
                        if (service.audioCacheMap != null && url != null && url.length() > 0) {
                            CacheItem.DownloadStatus status = service.audioCacheMap.getStatus(url);
                            // Only queued or running downloads can be cancelled.
                            if (status == CacheItem.DownloadStatus.QUEUED || status == CacheItem.DownloadStatus.DOWNLOADING) {
                                Intent intent = new Intent("com.music.HimmatSandhuSongs.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.music.HimmatSandhuSongs.extra.FROM_URI", url);
                                intent.putExtra("com.music.HimmatSandhuSongs.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.music.HimmatSandhuSongs.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                service.startService(intent);
                            }
                        }
                    }
                }
                return true;
            }

            // Deletes the track's download, through the bound service or a DELETE intent.
            case 19: {
                if (this.currentPlaylist != null) {
                    final AudioItem audioItem = this.currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (this.cacheService != null)
                            this.cacheService.deleteDownload(audioItem.url);
                        else {
                            Intent intent = new Intent("com.music.HimmatSandhuSongs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.music.HimmatSandhuSongs.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            // Both play groups start the pressed track.
            case 14:
            case 15: {
                playTrack(index);
                getEventName();
                getString(R.string.Audio552480_activity_title);
                return true;
            }

            // Restarts the track from the beginning. If it is the service's current track of this
            // playlist, the service also seeks to 0; otherwise only the cached progress is reset,
            // which needs the cache service.
            case 18: {
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    boolean currentItem = currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentAt(index);
                    if (currentItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(this.currentPlaylist.getUrl(index), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(this.currentPlaylist.getUrl(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            case 16: {
                // Pause acts only when the service's playlist is this one and the position is
                // its current track.
                if (audioService != null && currentPlaylist != null) {
                    boolean currentItem = currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentAt(index);
                    if (currentItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }

            case 17: {
                // Stop follows the same rule as pause: this playlist only, current track only.
                if (audioService != null && currentPlaylist != null) {
                    boolean currentItem = currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentAt(index);
                    if (currentItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }

            // Starts the info lookup: the item is remembered and the progress dialog shown, and
            // onPrepareDialog picks the lookup task from the item's stream type.
            case 6: {
                if (currentPlaylist != null) {
                    final AudioItem theItem = currentPlaylist.getItem(index);
                    if (theItem != null) {
                        theItem.streamType.isLive();
                        this.trackInfoItem = theItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Sound, share and info choices whose option flag is off end here and still count as
        // handled.
        return true;
    }

    private void startRefreshAnimation()
    {
        // If there is no refresh menu item yet, mark state so that once
        // the menu item appears we start the progress.
        this.startProgressWhenReady = true;
        // Expanding the refresh item's action view shows the progress; the pending flag is cleared
        // only when this succeeds.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the refresh action view when it exists, and in every case clears any pending
     * request.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void saveListIndex()
    {
        if (layoutManager != null) {
            // First fully visible row.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no item is fully visible, for example on an empty list, so 0 is
            // stored instead.
            if (firstIndex == RecyclerView.NO_POSITION)
                firstIndex = 0;

            // Stored in this activity's own preferences, separate from the shared file used for
            // modes; the playlist's player state and current index are stored too, and commit
            // writes synchronously.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.music.HimmatSandhuSongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, defaulting to SEQUENTIAL when unset; valueOf throws
     * IllegalArgumentException for an unknown stored name. The playlist and service fallbacks run
     * only when no preferences object was returned.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (currentPlaylist != null)
                mode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same lookup for repeat: the stored REPEAT_MODE name, defaulting to OFF, with the playlist,
     * service and OFF fallbacks only when preferences are unavailable.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (currentPlaylist != null)
                mode = currentPlaylist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * True only when the service is bound and its playlist matches the shown one.
     */
    private boolean isCurrentPlaylist()
    {
        boolean isCurrent = false;
        if (audioService != null && this.currentPlaylist != null) {
            if (this.currentPlaylist.matches(audioService.getPlaylist()))
                isCurrent = true;
        }
        return isCurrent;
    }

    /**
     * From API 23 the user grants write-settings separately, so Settings.System.canWrite is asked;
     * earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Only a telephony service reporting PHONE_TYPE_NONE counts as not a phone; a missing
     * TelephonyManager is treated as a phone.
     */
    private boolean isPhone()
    {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }
        return result;
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService while the screen is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();
            if ("com.music.HimmatSandhuSongs.SetRingtoneService.RINGTONE_SET".equals(actionString)) {
            } else if ("com.music.HimmatSandhuSongs.SetRingtoneService.ERROR".equals(actionString)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns audio service broadcasts into control bar updates. Every broadcast is ignored while
     * the service plays a playlist other than the shown one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();
            if (!isCurrentPlaylist())
                return;
            if ("com.music.HimmatSandhuSongs.broadcast.STATE_CHANGED".equals(actionString)) {
                String stateExtra = intent.getStringExtra("com.music.HimmatSandhuSongs.extra.STATE");
                intent.getIntExtra("com.music.HimmatSandhuSongs.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    // Preparing shows the service's title and the pause button, ends blinking, and
                    // resets the position to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the seek bar and time, shows play, ends blinking, and blanks
                    // the title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing does a full refresh, which also restarts the once-per-second
                    // progress loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    // Paused shows play and starts blinking the current time, unless the blink is
                    // already running.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            if (!blinkTimer.running) {
                                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.intervalMillis);
                                blinkTimer.running = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so their playing indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.music.HimmatSandhuSongs.broadcast.POSITION_CHANGED".equals(actionString)) {
                // Position updates are dropped until refreshPlayerUi has found the seek bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.music.HimmatSandhuSongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.music.HimmatSandhuSongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionString)) {
                String nowPlayingText = intent.getStringExtra("com.music.HimmatSandhuSongs.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and the title shows
                // something else, the text is blanked instead, so a stale title does not come
                // back.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.music.HimmatSandhuSongs.broadcast.TRACK_CHANGED".equals(actionString)) {
            } else if ("com.music.HimmatSandhuSongs.broadcast.ERROR".equals(actionString)) {
                // The error message replaces the title; a missing message leaves it unchanged.
                String msg = intent.getStringExtra("com.music.HimmatSandhuSongs.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    /**
     * Adopts playlists the manager loaded or expanded, expands when loading failed, and stops the
     * refresh animation when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();

            if ("com.music.HimmatSandhuSongs.Audio552480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionString)) {
                // Computed before currentPlaylist is replaced: the service needs the new list when
                // it has none or holds the old version of this one.
                boolean serviceNeedsPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The manager's playlist takes the persisted repeat and shuffle modes, since those
                // live in preferences, not in the saved file.
                Playlist p = Audio552480_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // The track-index carry-over runs before the list is redrawn, so the
                    // highlighted row is right on the first draw.
                    updateServicePlaylist(currentPlaylist);

                    refreshList();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // The loaded list is saved back with the applied modes.
                    savePlaylist();

                    if (serviceNeedsPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // A paused service on this playlist resumes the blinking of the current time.
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            if (!blinkTimer.running) {
                                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.intervalMillis);
                                blinkTimer.running = true;
                            }
                        }
                    }
                }
            } else if ("com.music.HimmatSandhuSongs.Audio552480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionString)) {
                // No usable saved playlist, so a fresh expansion starts.
                expandPlaylist();
            } else if ("com.music.HimmatSandhuSongs.Audio552480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionString)) {
                // Same adoption as for a loaded playlist, without saving or refreshing the player
                // UI.
                boolean serviceNeedsPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist p = Audio552480_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    updateServicePlaylist(currentPlaylist);

                    refreshList();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (serviceNeedsPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.music.HimmatSandhuSongs.Audio552480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionString)) {
            } else if ("com.music.HimmatSandhuSongs.Audio552480.PlaylistManager.broadcast.ERROR".equals(actionString)) {
                String statusString = intent.getStringExtra("com.music.HimmatSandhuSongs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect, stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the shown playlist to the manager through its static setter and asks it to write the
     * JSON file; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.music.HimmatSandhuSongs.Audio552480.PlaylistManager.action.SAVE", null, this, Audio552480_PlaylistManager.class);
        intent.putExtra("com.music.HimmatSandhuSongs.PlaylistManager.extra.FILENAME", "Audio552480_playlist.json");
        Audio552480_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(intent);
    }

    /**
     * Brings the control bar in line with the service. Without a bound service or with another
     * playlist it shows an idle bar; otherwise it shows duration, position and title, starts
     * progress polling while playing, and installs the seek listener.
     */
    private void refreshPlayerUi() {
        // Looked up on every call, so the progress loop and the position broadcasts use the
        // current seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle state: disabled seek bar at 0, play shown, both times 0:00, title no_track,
            // blinking stopped, rows redrawn.
            if (audioService == null || !isCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the duration reported by the service.
                    seekBar.setMax(audioService.getDuration());
                    // The service title is written only when the title view is not cached yet or
                    // the title is missing or shows no_track, so an error text or newer broadcast
                    // text is not overwritten.
                    if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // A position of -1 is shown as 0:00, and a duration of -1 also gives a total
                    // of 0:00.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    // Starts the once-per-second progress loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. setProgress from the polling loop and from
                        // broadcasts reports fromUser false, so those updates are not sent back to
                        // the service.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play or pause follows the service's current playing state.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stops the blink loop and leaves the current time visible, so pausing does not end with the
     * time hidden; nothing happens until the view has been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.task);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position every 1000 ms and updates the seek bar and time. It stops
     * re-posting itself once playback stops or the service or seek bar is gone, which onStop
     * causes by clearing seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // An unknown position of -1 is passed to setProgress, which keeps progress within
                // the bar's range, and the time shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Tap on a row from PlaylistAdapter; negative positions are ignored, any other position plays
     * that track through playTrack.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);

            getEventName();
            getString(R.string.Audio552480_activity_title);
        }
    }
}
