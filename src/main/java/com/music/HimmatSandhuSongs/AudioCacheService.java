/*
 * Runs an Android service that owns the current audio cache map, starts downloads for it and has
 * helper services save and load it, then relays every result to the app as local broadcasts.
 * Clients either send an ACTION_ intent to onStartCommand or bind and call the AudioCacheApi
 * methods. onCreate registers four receivers, one each for the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater broadcasts. pendingDownloads and activeDownloads track
 * running downloads, and changedTime against savedTime decides whether a save is due. Maps are
 * also published in a static registry keyed by cache file name.
 */
package com.music.HimmatSandhuSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.music.HimmatSandhuSongs.AudioCacheApi.StatusListener;
import com.music.HimmatSandhuSongs.AudioCacheMap.DeleteListener;
import com.music.HimmatSandhuSongs.CacheItem.DownloadStatus;
import com.music.HimmatSandhuSongs.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps an audio cache alive across activity state changes,
 * downloads files into it and broadcasts changes of its items.
 *
 * <p>Start it with one of the ACTION_ constants of this class, or bind to it
 * and use it through {@link AudioCacheApi}.</p>
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Broadcast Action sent when a file has finished downloading.
	 * @see #EXTRA_FROM_URI
	 * @see #EXTRA_TO_PATH
	 */
	public static final String BROADCAST_DOWNLOADED = "com.music.HimmatSandhuSongs.AudioCache.broadcast.DOWNLOADED";
	/**
	 * Broadcast Action sent when the audio file was found in the cache when requesting
	 * to download it.
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.music.HimmatSandhuSongs.AudioCache.broadcast.ALREADY_IN_CACHE";
	/**
	 * Broadcast Action sent when a cache file was loaded.
	 */
	public static final String BROADCAST_LOADED = "com.music.HimmatSandhuSongs.AudioCache.broadcast.LOADED";
	/**
	 * Broadcast Action sent when the cache was saved.
	 */
	public static final String BROADCAST_SAVED = "com.music.HimmatSandhuSongs.AudioCache.broadcast.SAVED";
	/**
	 * Broadcast Action sent when a file starts downloading.
	 * @see #EXTRA_FROM_URI
	 * @see #EXTRA_TO_PATH
	 */
	public static final String BROADCAST_DOWNLOADING = "com.music.HimmatSandhuSongs.AudioCache.broadcast.DOWNLOADING";
	/**
	 * Broadcast Action sent when a downloaded audio file was deleted.
	 * @see #EXTRA_FROM_URI
	 * @see #EXTRA_TO_PATH
	 */
	public static final String BROADCAST_DELETED = "com.music.HimmatSandhuSongs.AudioCache.broadcast.DELETED";
	/**
	 * Broadcast Action sent when loading or saving a cache file was cancelled.
	 */
	public static final String BROADCAST_CANCELLED = "com.music.HimmatSandhuSongs.AudioCache.broadcast.CANCELLED";
	/**
	 * Broadcast Action sent when an error occurs.
	 * @see #EXTRA_ERROR_MESSAGE
	 * @see #EXTRA_FILE
	 */
	public static final String BROADCAST_ERROR = "com.music.HimmatSandhuSongs.AudioCache.broadcast.ERROR";

	/**
	 * Broadcast Action sent by the status listener for each status change of an item. It carries
	 * EXTRA_STATUS with the status name and EXTRA_FILE with the item's URI.
	 */
	public static final String BROADCAST_STATUS_CHANGE = "com.music.HimmatSandhuSongs.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * ACTION: Set an item in the cache (currently ignored).
	 */
	public static final String ACTION_SET_ITEM = "com.music.HimmatSandhuSongs.AudioCache.action.SET_ITEM";
	/**
	 * ACTION: Download a file through the audio cache.
	 * @see #EXTRA_FROM_URI
	 * @see #EXTRA_OVERWRITE
	 * @see #EXTRA_AUTOPLAY
	 * @see #EXTRA_AUTOPLAY_INTENT
	 */
	public static final String ACTION_DOWNLOAD = "com.music.HimmatSandhuSongs.AudioCache.action.DOWNLOAD";
	/**
	 * ACTION: Save the cache to a file.
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_ONLY_IF_CHANGED
	 */
	public static final String ACTION_SAVE_CACHE = "com.music.HimmatSandhuSongs.AudioCache.action.SAVE_CACHE";
	/**
	 * ACTION: Start the service.
	 */
	public static final String ACTION_START = "com.music.HimmatSandhuSongs.AudioCache.action.START";
	/**
	 * ACTION: Delete a downloaded file.
	 * @see #EXTRA_FROM_URI
	 */
	public static final String ACTION_DELETE = "com.music.HimmatSandhuSongs.AudioCache.action.DELETE";
	/**
	 * ACTION: Load the cache from a file.
	 * @see #EXTRA_FILENAME
	 */
	public static final String ACTION_LOAD_CACHE = "com.music.HimmatSandhuSongs.AudioCache.action.LOAD_CACHE";
	/**
	 * URI of the file to download or delete.
	 * Value: <code>getStringExtra</code>
	 */
	public static final String EXTRA_FROM_URI = "com.music.HimmatSandhuSongs.extra.FROM_URI";
	/**
	 * Local path of the downloaded file.
	 * Value: <code>getStringExtra</code>
	 */
	public static final String EXTRA_TO_PATH = "com.music.HimmatSandhuSongs.extra.TO_PATH";
	/**
	 * PendingIntent sent when an autoplay download has finished.
	 * Used with {@link #ACTION_DOWNLOAD}
	 * Value: <code>getParcelableExtra</code>
	 */
	public static final String EXTRA_AUTOPLAY_INTENT = "com.music.HimmatSandhuSongs.extra.AUTOPLAY_INTENT";
	/**
	 * Name of the cache file a download belongs to.
	 * Value: <code>getStringExtra</code>
	 */
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.music.HimmatSandhuSongs.extra.AUDIO_CACHE_FILENAME";
	/**
	 * Optional (assumed false): download again even if the file is already cached.
	 * Used with {@link #ACTION_DOWNLOAD}
	 * Value: <code>getBooleanExtra</code>
	 */
	public static final String EXTRA_OVERWRITE = "com.music.HimmatSandhuSongs.extra.OVERWRITE";
	/**
	 * Optional (assumed false): send the {@link #EXTRA_AUTOPLAY_INTENT} once the download has finished.
	 * Used with {@link #ACTION_DOWNLOAD}
	 * Value: <code>getBooleanExtra</code>
	 */
	public static final String EXTRA_AUTOPLAY = "com.music.HimmatSandhuSongs.extra.AUTOPLAY";
	/**
	 * Property that specifies the item a broadcast refers to.
	 * @see #BROADCAST_ERROR
	 * @see #BROADCAST_STATUS_CHANGE
	 */
	public static final String EXTRA_FILE = "com.music.HimmatSandhuSongs.extra.FILE";
	/**
	 * Property that specifies the name of the new status.
	 * @see #BROADCAST_STATUS_CHANGE
	 */
	public static final String EXTRA_STATUS = "com.music.HimmatSandhuSongs.extra.STATUS";
	/**
	 * Property that specifies the name of a cache file.
	 * @see #ACTION_SAVE_CACHE
	 * @see #ACTION_LOAD_CACHE
	 */
	public static final String EXTRA_FILENAME = "com.music.HimmatSandhuSongs.extra.FILENAME";
	/**
	 * Property that indicates merging the loaded cache into the current one and deleting its file.
	 */
	public static final String EXTRA_MERGE_AND_DELETE = "com.music.HimmatSandhuSongs.extra.MERGE_AND_DELETE";
	/**
	 * Property for specifying ACCEPT headers.
	 */
	public static final String EXTRA_ACCEPT_HEADER = "com.music.HimmatSandhuSongs.extra.ACCEPT_HEADER";
	/**
	 * Property for specifying unacceptable mime-types.
	 */
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.music.HimmatSandhuSongs.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * Text of an error. It is read from the downloader's ERROR broadcasts and passed on in
	 * BROADCAST_ERROR, which leaves it out when the downloader sent no text.
	 */
	public static final String EXTRA_ERROR_MESSAGE = "com.music.HimmatSandhuSongs.extra.ERROR_MESSAGE";

	/**
	 * Optional boolean for ACTION_SAVE_CACHE. When true, the save is skipped unless hasChanged
	 * reports a change since the last confirmed save.
	 */
	public static final String EXTRA_ONLY_IF_CHANGED = "com.music.HimmatSandhuSongs.extra.ONLY_IF_CHANGED";


	/**
	 * Static registry of cache maps by cache file name, shared by every instance of the service.
	 * putCache creates it on first use, so getCache returns null before that.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Name of the cache file the active audioCacheMap belongs to, empty until selectFile sets it.
	 * Each download carries it, so the receivers can tell this cache's results from those of other
	 * cache files.
	 */
	String currentFilename = "";
	/**
	 * URIs of downloads that were started or reported as downloading and have not yet finished,
	 * been cancelled or failed. It is null rather than empty when none remain, so every reader
	 * checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloads started through startDownload and not yet ended. When it falls to zero the cache
	 * is saved if changed and the foreground notification is removed. Every decrement clamps it at
	 * zero.
	 */
	private int activeDownloads;
	/**
	 * Time in milliseconds of the last change to the cache. The status listener sets it, and so do
	 * loads and merges; hasChanged compares it with savedTime.
	 */
	private long changedTime;
	/**
	 * Start time of the last save the saver confirmed. A cancelled or failed save leaves it as it
	 * was, so the cache still counts as changed.
	 */
	private long savedTime;
	/**
	 * Time the running save began; it is copied into savedTime only when that save is confirmed.
	 */
	private long saveStartedTime;
	/**
	 * Name of the file being saved, or empty when no save runs. While it holds a name, startSave
	 * refuses a second save of that same name.
	 */
	private String savingFilename;
	/**
	 * Name of the file being loaded, or empty. loadFile refuses a second load of the same name
	 * while it is set, and the loader receiver ignores results for other names.
	 */
	private String loadingFilename;
	/**
	 * A file name to load once the running save ends. The saver receiver loads and clears it on
	 * SAVED, CANCELLED and ERROR alike.
	 */
	private String queuedFilename = "";
	/**
	 * Built once by getNotificationBuilder and reused, so progress updates change only the text
	 * and bar of the same notification.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Optional listener of a bound client; the status listener forwards each change to it after
	 * broadcasting.
	 */
	private StatusListener clientStatusListener;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Handles the FileDownloader broadcasts. A broadcast is acted on only if it names the current
	 * cache file or its URI already has an entry in the current map. A finished download that
	 * names another cache file is also handed to AudioCacheUpdater, so that file records it too.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// True only when the broadcast names the cache file currently selected; a missing name
			// never matches.
			boolean currentCache = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

			// This is a plain if, not part of the else-if chain below, so a DOWNLOADING action is
			// also tested against the later actions, none of which match it.
			if ("com.music.HimmatSandhuSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				// The ternary yields false for a null or empty URI, so hasEntry is called only
				// with a non-empty URI.
				if (fromURI != null && fromURI.length() > 0
						?(currentCache ||audioCacheMap.hasEntry(fromURI)):false) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					audioCacheMap.setStatus(fromURI, DownloadStatus.DOWNLOADING);
					// Adding the URI to pendingDownloads lets the DOWNLOADED, CANCELLED and ERROR
					// handlers recognise it later, even when the broadcast names another cache
					// file.
					addPendingDownload(fromURI);
					broadcastDownloading(fromURI, toPath);
				}
			}

			if ("com.music.HimmatSandhuSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0) {
					if (currentCache || audioCacheMap.hasEntry(fromURI)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						audioCacheMap.setDownloaded(fromURI, true);
						audioCacheMap.setStatus(fromURI, DownloadStatus.DOWNLOADED);

						// The autoplay PendingIntent is sent only when the broadcast carries
						// EXTRA_AUTOPLAY as true. A PendingIntent that was cancelled is silently
						// skipped.
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									//the autoplay target is gone, nothing to play
								}
							}
						}

						// This is decided before the URI is removed, because afterwards
						// isDownloadPending would be false. The count would then never drop for a
						// download that names another cache file.
						boolean decrementCount = (currentCache || isDownloadPending(fromURI));
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromURI);
							// An emptied set is replaced by null, which is how this class marks
							// that no downloads are pending.
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromURI, toPath);
						// Example: two started downloads give activeDownloads 2. The first
						// DOWNLOADED makes it 1 and nothing else happens. The second makes it 0,
						// which saves the cache if changed and calls stopForeground(true),
						// removing the notification as well.
						if (decrementCount) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}

					}
					//a download for another cache file is recorded in that file by the AudioCacheUpdater
					if (!currentCache) {
						// This runs even when the item was also found in the current map, so the
						// other cache file is updated as well. The cache name, URI and path must
						// all be non-empty.
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
								&& fromURI != null && !fromURI.isEmpty()
								&& toPath != null && !toPath.isEmpty()) {

							// The updater intent copies every extra of the downloader broadcast,
							// autoplay ones included. It then sets the cache name and the KEY and
							// PATH extras, the same keys AudioCacheUpdaterReceiver reads.
							Intent updaterIntent = new Intent("com.music.HimmatSandhuSongs.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
							updaterIntent.putExtra("com.music.HimmatSandhuSongs.extra.KEY", fromURI);
							updaterIntent.putExtra("com.music.HimmatSandhuSongs.extra.PATH", toPath);
							// ContextCompat uses startForegroundService on Android O and later,
							// and startService before that.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}

				}
			} else
				//update progress
				if ("com.music.HimmatSandhuSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
					String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
					if (fromURI != null && fromURI.length() > 0
						?(currentCache || audioCacheMap.hasEntry(fromURI)):false) {
						long progressBytes = intent.getLongExtra("com.music.HimmatSandhuSongs.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.music.HimmatSandhuSongs.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// The notification shows only the last path segment. A forward slash is
						// tried first, then a backslash, and a path with neither is shown whole.
						// Example: /data/files/song.mp3 gives song.mp3.
						String filename = "";
						if (toPath != null) {
							int index = toPath.lastIndexOf('/');
							if (index < 0) {
								index = toPath.lastIndexOf('\\');
							}
							if (index >= 0) {
								filename = toPath.substring(index + 1);
							} else {
								filename = toPath;
							}
						}

						// Each PROGRESS broadcast replaces the same notification, under the id
						// startForeground used. Example: 512000 of 1024000 bytes shows a half-full
						// bar.
						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				} else
					//mark as cancelled and remove from pendingDownloads
					if ("com.music.HimmatSandhuSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
						String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
						if (fromURI != null && fromURI.length() > 0
								?(currentCache || audioCacheMap.hasEntry(fromURI)):false) {
							// The status is set for any matching item. The count drops only for
							// this cache's downloads or ones still pending, so a cancel for an
							// untracked download leaves activeDownloads alone.
							audioCacheMap.setStatus(fromURI, DownloadStatus.CANCELLED);
							if (currentCache || isDownloadPending(fromURI)) {
								if (pendingDownloads != null) {
									pendingDownloads.remove(fromURI);
									if (pendingDownloads.isEmpty()) {
										pendingDownloads = null;
									}
								}
								activeDownloads--;
								if (activeDownloads <= 0) {
									activeDownloads = 0;
									saveIfChanged();
									stopForeground(true);
								}
							}
						}
					} else
						//remove from pendingDownloads and broadcast on download error
						if ("com.music.HimmatSandhuSongs.FileDownloader.broadcast.ERROR".equals(action)) {
							String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
							if (fromURI != null && fromURI.length() > 0
									?(currentCache || audioCacheMap.hasEntry(fromURI)):false) {
								audioCacheMap.setStatus(fromURI, DownloadStatus.ERROR);
								String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
								// A downloader message is sent on with the URI in EXTRA_FILE.
								// Without a message, broadcastError sends a generic error with an
								// empty EXTRA_FILE.
								if (errorMessage != null && errorMessage.length() > 0) {
									Intent errorIntent = new Intent();
									errorIntent.setAction(BROADCAST_ERROR);
									errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
									errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
									errorIntent.putExtra(EXTRA_FILE, fromURI);
									broadcastManager.sendBroadcast(errorIntent);
								} else {
									broadcastError();
								}
								// Same rule as for cancels: only this cache's downloads or pending
								// ones lower the count.
								if (currentCache || isDownloadPending(fromURI)) {
									if (pendingDownloads != null) {
										pendingDownloads.remove(fromURI);
										if (pendingDownloads.isEmpty()) {
											pendingDownloads = null;
										}
									}
									activeDownloads--;
									if (activeDownloads <= 0) {
										activeDownloads = 0;
										saveIfChanged();
										stopForeground(true);
									}
								}
							}
						}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Receiver for the results of the AudioCacheSaver service.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.music.HimmatSandhuSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Results for any file other than the save in progress are ignored. A late
				// broadcast from an earlier save therefore cannot clear savingFilename or move
				// savedTime.
				if (filename != null && filename.equals(savingFilename)) {
					// Changes made while the save ran count as not saved.
					savedTime = saveStartedTime;
					broadcastSaved(filename);
					savingFilename = "";
					// Whatever the save's outcome, a load queued behind it starts now and the
					// queue is cleared.
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}

			} else if ("com.music.HimmatSandhuSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					// A cancelled save leaves savedTime as it was, so its changes still count as
					// unsaved.
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}

			} else if ("com.music.HimmatSandhuSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					// A failed save also leaves savedTime unchanged. It is reported as a generic
					// error without the file name.
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Receiver for the results of the AudioCacheLoader service.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.music.HimmatSandhuSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				boolean mergeAndDelete = false;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					// Merge-and-delete: the loaded file's map takes in the current map's items and
					// becomes current under the current file name. The loaded file is then deleted
					// and marked not found.
					if (mergeAndDelete) {
						// Skipped when the loaded name is the current one; going on would delete
						// the current cache's own file.
						if (!filename.equals(currentFilename)) {
							// The loader's result is read from the static registry; if nothing is
							// registered under the name, the broadcast is ignored.
							AudioCacheMap loadedCache = getCache(filename);
							if (loadedCache != null) {
								// The listeners are moved onto the loaded map before it becomes
								// current, so its deletions and status changes reach this
								// service's broadcasts.
								loadedCache.deleteListener = deleteListener;
								loadedCache.statusListener = statusListener;
								if (loadedCache != audioCacheMap && audioCacheMap != null) {
									loadedCache.merge(audioCacheMap);
								}
								audioCacheMap = loadedCache;
								putCache(currentFilename, audioCacheMap);
								// getFileStreamPath resolves the name in the app's private files
								// directory. FileDeleteTask deletes the file in the background,
								// and its result is ignored.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new DeleteCallback() {
										@Override
										public void onResult(boolean success) {
										}
									}).execute(new String[]{path});
								}
								// The name is recorded as not found in preferences and removed
								// from the registry, so getCache no longer returns the merged-away
								// map.
								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								// Merged items count as a change, so the next saveIfChanged writes
								// them under the current name.
								changedTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					} else if (filename.equals(currentFilename)) {
						selectFile(filename, true);
						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}
						changedTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					} else if (filename.equals(loadingFilename)) {
						loadingFilename = "";
					}
				}
			} else if ("com.music.HimmatSandhuSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.music.HimmatSandhuSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// For a merge-and-delete load, a missing file is only recorded as not found. For
				// the normal load being awaited, it is reported as a generic error.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.music.HimmatSandhuSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors of merge-and-delete loads are not reported.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)
						&& filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Receiver for the results of the AudioCacheUpdater service.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The updater's SAVED carries one key. The download is announced as
			// BROADCAST_DOWNLOADED whether or not it was pending here, but only a pending one
			// lowers the count.
			if ("com.music.HimmatSandhuSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.music.HimmatSandhuSongs.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.music.HimmatSandhuSongs.extra.PATH");
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								//the autoplay target is gone, nothing to play
							}
						}
					}
					// A true result from isDownloadPending also guarantees that pendingDownloads
					// is non-null here.
					if (isDownloadPending(key)) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.music.HimmatSandhuSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// A cancelled update only releases the pending entry and the count; no broadcast
				// is sent.
				String key = intent.getStringExtra("com.music.HimmatSandhuSongs.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isDownloadPending(key)) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

			} else if ("com.music.HimmatSandhuSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// A failed update does the same as a cancelled one and sends no broadcast.
				String key = intent.getStringExtra("com.music.HimmatSandhuSongs.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isDownloadPending(key)) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Declared before audioCacheMap because field initializers run in order, so the map below is
	 * built with this listener rather than null. On success it broadcasts BROADCAST_DELETED; on
	 * failure it broadcasts an error whose message includes the path.
	 */
	private DeleteListener deleteListener = new DeleteListener() {
		@Override
		public void onDelete(String uri, String path, boolean success) {
			if (success) {
				broadcastDeleted(uri, path);
			} else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * statusListener is declared after this line, so onCreate attaches it to the map instead.
	 */
	AudioCacheMap audioCacheMap = new AudioCacheMap(deleteListener);

	/**
	 * Each status change stamps changedTime, marking the cache unsaved. It then broadcasts
	 * BROADCAST_STATUS_CHANGE and forwards the change to the bound client's listener, if any.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String uri, DownloadStatus newStatus) {
			changedTime = System.currentTimeMillis();
			broadcastStatusChange(uri, newStatus);
			if (clientStatusListener != null) {
				clientStatusListener.onStatusChanged(uri, newStatus);
			}
		}
	};

	/**
	 * Set a static cache to be served as needed; a null cache removes the entry.
	 * @param filename
	 * @param cache
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		// Null or empty names are ignored; the registry is created on the first valid call.
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(filename, cache);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, before any putCache, or when nothing is registered under the
	 * name. selectFile treats null as a signal to load from disk.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Prefix of the keys in the AudioCacheService preferences. The key is the prefix followed by
	 * the cache file name, for example notfound_songs for the name songs.
	 */
	private static final String NOTFOUND_PREFIX = "notfound_";

	/**
	 * Stores true under the prefixed key. apply returns at once and writes in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean(NOTFOUND_PREFIX + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads the same flag; an empty name or an unset key gives false.
	 */
	static boolean isNotFound(Context context, String filename) {
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean(NOTFOUND_PREFIX + filename, false);
			}
		}
		return false;
	}

	/**
	 * The cache counts as changed only if a change happened after the last save that the saver
	 * confirmed. savedTime is set only on the saver's SAVED broadcast, to the time that save
	 * started.
	 */
	private boolean hasChanged() {
		// Example: a save starts at 1000 and an item changes at 1500 while it runs. SAVED sets
		// savedTime to 1000, so 1500 > 1000 and saveIfChanged saves again.
		return changedTime > savedTime;
	}

	
	/**
	 * Saves to the current file only when hasChanged is true. startSave still drops the call if
	 * the name is empty or that file is already saving.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSave(currentFilename, audioCacheMap);
		}
	}

	/**
	 * The map is registered under the name before AudioCacheSaver starts, because the saver
	 * receives only the file name. saveStartedTime is taken just before the start, so later
	 * changes stay newer than the savedTime a successful save sets.
	 */
	private void startSave(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0
				&& cache != null
				&& !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCache(filename, cache);
			intent.putExtra(EXTRA_FILENAME, filename);
			savingFilename = filename;
			saveStartedTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Uses the audio_cache channel that onCreate creates on Android O and later. The notification
	 * is ongoing and alerts only once, so repeated progress updates stay silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The set is created on the first add. As a Set, it stores a URI reported twice only once.
	 */
	private void addPendingDownload(String from) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(from);
	}

	private void broadcastStatusChange(String uri, DownloadStatus status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, uri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * False while no download is pending or for a null URI.
	 */
	final boolean isDownloadPending(String src) {
		return pendingDownloads != null && src != null ? pendingDownloads.contains(src) : false;
	}

	final void broadcastDownloading(String fromURI, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromURI);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromURI, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromURI);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromURI, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromURI);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, file);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the current map under the given name unless that name is already saving.
	 * ACTION_SAVE_CACHE checks EXTRA_ONLY_IF_CHANGED before calling this.
	 */
	final void saveFile(String filename) {
		startSave(filename, audioCacheMap);
	}

	/**
	 * Makes the map registered for filename current. If none is registered, a fresh empty map
	 * becomes current and a load starts; when LOADED arrives for this name, the receiver calls
	 * this again and finds the map. mergeCurrent only has an effect when a map is already
	 * registered.
	 */
	final void selectFile(String filename, boolean mergeCurrent) {
		AudioCacheMap fileCache = getCache(filename);
		if (fileCache == null) {
			audioCacheMap = new AudioCacheMap(deleteListener);
			audioCacheMap.statusListener = statusListener;
			putCache(filename, audioCacheMap);
			loadFile(filename);
		} else {
			fileCache.deleteListener = deleteListener;
			fileCache.statusListener = statusListener;
			if (mergeCurrent && audioCacheMap != null && fileCache != audioCacheMap) {
				fileCache.merge(audioCacheMap);
			}
			audioCacheMap = fileCache;
		}
		// Set in both branches, so the LOADED receiver recognises the pending load as the current
		// file.
		currentFilename = filename;
	}

	/**
	 * Starts AudioCacheLoader with startService unless a load of the same name is already running.
	 * It also removes the name from the queue if it was queued.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				loadingFilename = filename;
				startService(intent);
				if (filename.equals(queuedFilename)) {
					queuedFilename = "";
				}
			}
		}
	}

	public final void setStatus(String uri, DownloadStatus status) {
		if (audioCacheMap != null) {
			audioCacheMap.setStatus(uri, status);
		}
	}

	public final void setProgress(String uri, int progress) {
		if (audioCacheMap != null) {
			audioCacheMap.setProgress(uri, progress);
		}
	}

	/**
	 * Only a download that starts is counted. Returns true if the URI is already pending.
	 * Otherwise returns true when the file is already cached or a download was started, and false
	 * when offline or the URI is empty.
	 */
	public final boolean startDownload(String src, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
		// Checked before anything else. isDownloadPending is false for null, so a null src falls
		// through to the final false.
		if (isDownloadPending(src)) {
			return true;
		}
		if (audioCacheMap != null && src != null && src.length() > 0) {
			// Without overwrite, a cached item whose file still exists is served at once: its
			// status becomes READY and BROADCAST_ALREADY_IN_CACHE is sent. A cached item whose
			// file is gone is downloaded again.
			if (!overwrite && audioCacheMap.isCached(src)) {
				String toPath = audioCacheMap.getPath(src);
				File file = new File(toPath);
				if (file.exists()) {
					audioCacheMap.setStatus(src, DownloadStatus.READY);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI, src);
					intent.putExtra(EXTRA_TO_PATH, toPath);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			// The network is checked only after the cache, so cached files are served offline.
			if (!NetworkChecker.isOnline()) {
				return false;
			}
			Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
			// Incremented before startForeground and matched by the receivers' decrements. The
			// notification has empty text until the first PROGRESS arrives.
			activeDownloads++;
			startForeground(R.id.audio_download_notification, notification);
			audioCacheMap.setStatus(src, DownloadStatus.QUEUED);
			File mediaDirectory = new File(audioCacheMap.getDirectory());
			mediaDirectory.mkdirs();
			// The path stored in the map becomes EXTRA_TO_PATH. The current cache name goes with
			// it, so the receiver can match the results to this cache.
			String filename = audioCacheMap.getFileName(src);
			audioCacheMap.setPath(src, filename);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, src);
			intent.putExtra(EXTRA_TO_PATH, audioCacheMap.getPath(src));
			intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
			intent.putExtra(EXTRA_AUTOPLAY, autoplay);
			intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
			intent.putExtra("com.music.HimmatSandhuSongs.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoPlayIntent != null) {
				intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
			}
			intent.putExtra(EXTRA_OVERWRITE, false);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
			startService(intent);
			//remembered so the same file is not downloaded twice at once
			addPendingDownload(src);
			return true;
		}
		return false;
	}

	/**
	 * Downloads without overwriting a cached file and without autoplay.
	 * {@inheritDoc}
	 */
	@Override
	public final boolean download(String src) {
		return startDownload(src, false, false, null);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean deleteDownload(final String uri) {
		// Returns true whenever the URI is cached, even if its path is empty, and false otherwise.
		// No network is needed. The file is deleted asynchronously, and the result arrives as a
		// broadcast.
		if (audioCacheMap != null
				&& uri != null && uri.length() > 0) {
			if (audioCacheMap.isCached(uri)) {
				final String path = audioCacheMap.getPath(uri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					// With the file present, the map is updated only in the callback, after
					// FileDeleteTask reports success.
					if (file.exists()) {
						new FileDeleteTask(new DeleteCallback() {
							@Override
							public void onResult(boolean success) {
								if (success) {
									audioCacheMap.setDownloaded(uri, false);
									audioCacheMap.setStatus(uri, DownloadStatus.READY);
									broadcastDeleted(uri, path);
								} else {
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(new String[]{path});
						return true;
					} else {
						//the file is already gone: just fix the state
						audioCacheMap.setDownloaded(uri, false);
						audioCacheMap.setStatus(uri, DownloadStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	public final void setDownloaded(String uri, boolean downloaded) {
		if (audioCacheMap != null) {
			audioCacheMap.setDownloaded(uri, downloaded);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final CacheItem getItem(String uri) {
		if (audioCacheMap != null) {
			return audioCacheMap.getItem(uri);
		}
		return CacheItem.empty();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean hasEntry(String uri) {
		if (audioCacheMap != null) {
			return audioCacheMap.hasEntry(uri);
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isCached(String uri) {
		if (audioCacheMap != null) {
			return audioCacheMap.isCached(uri);
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getPath(String filename) {
		if (audioCacheMap != null) {
			return audioCacheMap.getPath(filename);
		}
		return "";
	}

	/**
	 * LocalBroadcastManager entry point.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder that wraps this service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again after all
		// clients have unbound.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before any receiver is registered or anything is broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		//channel for the foreground download notification
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id must match the one getNotificationBuilder uses. It has low
			// importance, is hidden on the lock screen, and shows no badge, lights or vibration.
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A null map or the shared AudioCacheMap.EMPTY is replaced by a new map, so the status
		// listener is never attached to the shared one.
		if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
			audioCacheMap = new AudioCacheMap(deleteListener);
		}
		audioCacheMap.statusListener = statusListener;

		// Each receiver is created and registered only if it is not registered yet, each with its
		// own filter.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.music.HimmatSandhuSongs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.music.HimmatSandhuSongs.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.music.HimmatSandhuSongs.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.music.HimmatSandhuSongs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.music.HimmatSandhuSongs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.music.HimmatSandhuSongs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.music.HimmatSandhuSongs.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.music.HimmatSandhuSongs.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Registering the saver receiver clears any save name, so no stale name blocks
				// startSave.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.music.HimmatSandhuSongs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.music.HimmatSandhuSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.music.HimmatSandhuSongs.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.music.HimmatSandhuSongs.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.music.HimmatSandhuSongs.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.music.HimmatSandhuSongs.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.music.HimmatSandhuSongs.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// The receivers are unregistered before the final save, so this instance does not receive
		// that save's result.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Last chance to save. startSave runs even though savingFilename was just cleared.
		saveIfChanged();
		if (audioCacheMap != null) {
			// The listeners are detached because the map may stay in the static registry after the
			// service ends.
			audioCacheMap.statusListener = null;
			audioCacheMap.deleteListener = null;
		}
		audioCacheMap = null;
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent's action; an action not listed here does nothing.
		String action = intent.getAction();

		if (action.equals(ACTION_START)) {
			//nothing to do, setup happens in onCreate

		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty EXTRA_FILENAME falls back to the current file name; if both are empty,
			// startSave ignores the request.
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || hasChanged()) {
				saveFile(filename);
			}

		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The same fallback applies; with no name at all, loadFile does nothing.
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			loadFile(filename);

		} else if (action.equals(ACTION_SET_ITEM)) {
			//not handled

		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			// The boolean result of startDownload is not passed back to the sender of the intent.
			startDownload(fromURI,overwrite, autoplay, autoPlayIntent);

		} else if (action.equals(ACTION_DELETE)) {
			String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			// The result of deleteDownload is not passed back either; the outcome arrives as
			// BROADCAST_DELETED or BROADCAST_ERROR.
			deleteDownload(fromURI);
		}

		//if killed, don't restart
		return START_NOT_STICKY;
	}
}
