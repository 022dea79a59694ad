/*
 * An IntentService that loads, expands and saves the current playlist on its worker thread,
 * handling one queued intent at a time. A cancel request is caught in onStartCommand on the main
 * thread, so it can reach the loader or builder that is already running. Each step records its
 * status in a volatile field and copies it to SharedPreferences, so the static helpers can report
 * progress to other components. Results are announced through LocalBroadcastManager. The current
 * playlist is held in a static field that the service and its callers share.
 */
package com.music.HimmatSandhuSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio552480_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance and can be read through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes it and the main thread reads it in onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Set by loadPlaylist and savePlaylist, and read by the cancel paths on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Set by the expand branch, and cancelled from onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	public Audio552480_PlaylistManager()
	{
		super("Audio552480_PlaylistManager");
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish writing its file. Otherwise a loader that is still
		// loading or saving is marked cancelled.
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistLoader != null)
			{
				if((playlistLoader.state == Playlist.PlaylistLoader.LoaderState.LOADING) || (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.SAVING))
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(playlistExpander != null)
		{
			if((playlistExpander.state == Playlist.PlaylistBuilder.ExpanderState.PENDING) || (playlistExpander.state == Playlist.PlaylistBuilder.ExpanderState.RUNNING))
				playlistExpander.cancel();
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			// onStartCommand runs on the main thread before the intent is queued. A cancel handled
			// in onHandleIntent would wait behind the running job, so the flags are set here.
			if(ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if(playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued and later reaches the empty ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
    protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is 24 hours. createLoadIntent passes 0, which turns the
				// age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS);
				if((fileName == null) || ("".equals(fileName)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				else
				{
					playlist = loadPlaylist(fileName, maxAge);
				}
				// Cancellation is checked after the load returns. Any of the three signals ends in
				// CANCELLED_LOADING and an error broadcast.
				if(cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				else
				{
					if(playlist != null)
					{
						Intent broadcastIntent = null;
						if(playlist != null)
						{
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so a receiver calling
							// getCurrentPlaylist sees the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					return;
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist current = getCurrentPlaylist();
				if(current != null)
				{
					String playlistId = current.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off. A missing one keeps the extra's value,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(fileName)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if(current != null)
					{
						Resources r = getResources();
						if(r != null)
						{
							// The builder keeps the current playlist's id, title and metadata and
							// replaces only the tracks, which come from the four string-array
							// resources.
							playlistExpander = new Playlist.PlaylistBuilder(current.id, current.title);
							if(playlistExpander != null)
							{
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = playlistExpander;
								builder.ownerClass = current.ownerClass;
								builder.sourceName = current.sourceName;
								builder.artworkUrl = current.artworkUrl;
								builder.description = current.description;
								builder.category = current.category;
								playlist = builder.setTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled builder wins even when a playlist was built.
					if((playlistExpander != null) && (playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs in the same job, so status moves from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
						{
							savePlaylist(playlist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// Reached only when no current playlist exists.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else if(ACTION_SAVE.equals(action))
			{
				Playlist current = getCurrentPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// SAVING is set before the write so that onDestroy does not cancel the loader
				// mid-save.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(current, fileName);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null)
		{
			try
			{
				// Age is measured from when the read started. Example: maxAge 86,400,000 and
				// savedTime 25 hours earlier give an age of 90,000,000, which is over the limit,
				// so the result is STALE and null. A negative age, meaning savedTime is in the
				// future, is also stale. A maxAge of 0 or less skips the check.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if(!playlistLoader.isCancelled() && (playlistLoader.state != Playlist.PlaylistLoader.LoaderState.FAILED))
				{
					long age = now - playlistLoader.savedTime;
					if((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					else
					{
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if((playlist == null) || (fileName == null) || ("".equals(fileName)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new loader wraps the playlist for writing and replaces any earlier one, so the
		// cancel paths see this save.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(playlistLoader == null) return;
		try
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.SAVING;

			DataOutputStream o = null;
			try
			{
				// openFileOutput with MODE_PRIVATE writes into the app's private files directory
				// and replaces an existing file with that name.
				o = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
				playlistLoader.write(o);
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.DONE;
			}
			catch(IOException e)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
				// The rethrow sends the failure to the outer catch, which sets the status and
				// broadcasts. The finally block flushes and then closes, and it closes even if the
				// flush throws.
				throw(e);
			}
			finally
			{
				if(o != null)
				{
					try
					{
						o.flush();
					}
					finally
					{
						o.close();
					}
				}
			}
			
			// SAVED is set only after the stream has been closed.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so once this returns readStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
				editor.commit();
			}
		}
	}
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status that was set just before this call.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if(playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * A load and an expand both count as loading.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	/**
	 * UNKNOWN is returned when nothing has been stored yet. valueOf throws
	 * IllegalArgumentException for a stored string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if((prefs != null) && (prefs.contains(PLAYLIST_MANAGER_STATUS)))
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	private final static String ACTION_PREFIX = "com.music.HimmatSandhuSongs.Audio552480.PlaylistManager.";

	public final static String ACTION_LOAD = (ACTION_PREFIX + "action.LOAD");
	public final static String ACTION_SAVE = (ACTION_PREFIX + "action.SAVE");
	public final static String ACTION_EXPAND = (ACTION_PREFIX + "action.EXPAND");
	public final static String ACTION_CANCEL = (ACTION_PREFIX + "action.CANCEL");

	public final static String BROADCAST_ACTION_PLAYLIST_LOADED = (ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
	public final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = (ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
	public final static String BROADCAST_ACTION_PLAYLIST_SAVED = (ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
	public final static String BROADCAST_ACTION_PLAYLIST_EXPANDED = (ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
	public final static String BROADCAST_ACTION_ERROR = (ACTION_PREFIX + "broadcast.ERROR");

	public final static String EXTRA_STATUS = "com.music.HimmatSandhuSongs.PlaylistManager.extra.STATUS";
	public final static String EXTRA_FILENAME = "com.music.HimmatSandhuSongs.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.music.HimmatSandhuSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = "com.music.HimmatSandhuSongs.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.music.HimmatSandhuSongs.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.music.HimmatSandhuSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.music.HimmatSandhuSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_PLAYLIST_ID = "com.music.HimmatSandhuSongs.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.music.HimmatSandhuSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public final static String PREFS_NAME = "com.music.HimmatSandhuSongs.Audio552480.PlaylistManager";
	public final static String PLAYLIST_MANAGER_STATUS = "STATUS";

	/**
	 * 86,400,000 milliseconds.
	 */
	public final static long TWENTY_FOUR_HOURS = (24 * 60 * 60 * 1000L);
	

	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(Audio552480_PlaylistManager.ACTION_LOAD, null, context, Audio552480_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes the load accept the file whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
