package com.music.HimmatSandhuSongs;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, the play order and the repeat rule. Built from the
 * resource arrays by PlaylistBuilder, saved and loaded as JSON by PlaylistLoader.
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}
	/**
	 * MANUAL is a Next request; TRACK_END is the end of the current track.
	 */
	public enum AdvanceCause
	{
		MANUAL, TRACK_END
	}
	public enum ExpansionMode
	{
		AUTOMATIC
	}
	public String id;
	public String name;
	public String title;
	public String ownerClass;
	/**
	 * Asset folder that asset URLs are relative to; null or empty for the assets' root.
	 */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
	public PlaylistBuilder.ExpanderState expanderState = PlaylistBuilder.ExpanderState.DEFAULT;
	public List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Item indexes in shuffled play order, used while shuffleMode is SHUFFLE.
	 */
	public List<Integer> shuffleOrder = new ArrayList<Integer>();
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public String sourceName;
	public String artworkUrl;
	public String description;
	public String category;
	private int currentIndex = -1;

	private Playlist()
	{
	}
	/**
	 * The playlist that loader.load read.
	 */
	public Playlist(PlaylistLoader loader, Context context)
	{
		Playlist p = loader.playlist;
		id = p.id;
		name = p.name;
		title = p.title;
		ownerClass = p.ownerClass;
		folder = p.folder;
		shuffleMode = p.shuffleMode;
		repeatMode = p.repeatMode;
		expansionMode = p.expansionMode;
		expanderState = p.expanderState;
		items = p.items;
		shuffleOrder = p.shuffleOrder;
		sourceName = p.sourceName;
		artworkUrl = p.artworkUrl;
		description = p.description;
		category = p.category;
		currentIndex = p.currentIndex;
	}
	/**
	 * Same playlist: the same id, whatever copy (reload, expansion) it is.
	 */
	public boolean matches(Playlist other)
	{
		return (other != null) && ObjectUtils.equal(id, other.id);
	}
	public int size()
	{
		return items.size();
	}
	public boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < items.size());
	}
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}
	public AudioItem getItem()
	{
		return getItem(currentIndex);
	}
	public String getUrl(int index)
	{
		AudioItem item = getItem(index);
		return (item != null) ? item.url : null;
	}
	public int getCurrentIndex()
	{
		return currentIndex;
	}
	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}
	/**
	 * Whether index is the current track.
	 */
	public boolean isCurrentAt(int index)
	{
		return isValidIndex(index) && (index == currentIndex);
	}
	/**
	 * Moves to the next track in play order. At the end: OFF stays and returns false, the repeat
	 * modes wrap to the first. ONE_TRACK at a track's end stays on it (it replays); a manual
	 * Next moves on. Returns whether there is a track to play.
	 */
	public boolean advance(AdvanceCause cause)
	{
		if(items.isEmpty()) return false;
		if((repeatMode == RepeatMode.ONE_TRACK) && (cause != AdvanceCause.MANUAL) && isValidIndex(currentIndex))
			return true;
		int position = orderPosition() + 1;
		if(position >= items.size())
		{
			if(repeatMode == RepeatMode.OFF) return false;
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}
	/**
	 * Moves to the previous track in play order; at the first it stays and returns false.
	 */
	public boolean previous()
	{
		int position = orderPosition() - 1;
		if(position < 0) return false;
		currentIndex = indexAt(position);
		return true;
	}
	/**
	 * New random play order with the current track first, so the rest all follow it.
	 */
	public void shuffle()
	{
		List<Integer> order = new ArrayList<Integer>();
		for(int i = 0; i < items.size(); i++)
			if(i != currentIndex) order.add(i);
		Collections.shuffle(order);
		if(isValidIndex(currentIndex)) order.add(0, currentIndex);
		shuffleOrder = order;
	}
	private boolean shuffled()
	{
		return (shuffleMode == ShuffleMode.SHUFFLE) && (shuffleOrder != null) && (shuffleOrder.size() == items.size());
	}
	private int orderPosition()
	{
		return shuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
	}
	private int indexAt(int position)
	{
		return shuffled() ? shuffleOrder.get(position) : position;
	}
	/**
	 * Playlists hold no state shared between instances, so there is nothing to check.
	 */
	public static void verifyState()
	{
	}
	/**
	 * A playlist has been saved for this screen: <screen>_playlist.json in the app's files.
	 */
	public static boolean isSaved(Context context)
	{
		return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
	}

	private JSONObject toJson() throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put("id", id);
		o.put("name", name);
		o.put("title", title);
		o.put("ownerClass", ownerClass);
		o.put("folder", folder);
		o.put("shuffleMode", shuffleMode.name());
		o.put("repeatMode", repeatMode.name());
		o.put("expansionMode", expansionMode.name());
		o.put("expanderState", expanderState.name());
		o.put("sourceName", sourceName);
		o.put("artworkUrl", artworkUrl);
		o.put("description", description);
		o.put("category", category);
		o.put("currentIndex", currentIndex);
		JSONArray a = new JSONArray();
		for(AudioItem item : items)
		{
			JSONObject i = new JSONObject();
			i.put("title", item.title);
			i.put("artist", item.artist);
			i.put("album", item.album);
			i.put("year", item.year);
			i.put("url", item.url);
			i.put("description", item.description);
			i.put("streamType", item.streamType.name());
			a.put(i);
		}
		o.put("items", a);
		o.put("shuffleOrder", new JSONArray(shuffleOrder));
		return o;
	}
	private static Playlist fromJson(JSONObject o) throws JSONException
	{
		Playlist p = new Playlist();
		p.id = o.optString("id", null);
		p.name = o.optString("name", null);
		p.title = o.optString("title", null);
		p.ownerClass = o.optString("ownerClass", null);
		p.folder = o.optString("folder", null);
		p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
		p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
		p.expansionMode = ExpansionMode.valueOf(o.getString("expansionMode"));
		p.expanderState = PlaylistBuilder.ExpanderState.valueOf(o.getString("expanderState"));
		p.sourceName = o.optString("sourceName", null);
		p.artworkUrl = o.optString("artworkUrl", null);
		p.description = o.optString("description", null);
		p.category = o.optString("category", null);
		p.currentIndex = o.getInt("currentIndex");
		JSONArray a = o.getJSONArray("items");
		for(int n = 0; n < a.length(); n++)
		{
			JSONObject i = a.getJSONObject(n);
			AudioItem item = new AudioItem(i.optString("title", null), i.optString("url", null), i.optString("description", null), AudioItem.StreamType.valueOf(i.getString("streamType")));
			item.artist = i.optString("artist", null);
			item.album = i.optString("album", null);
			item.year = i.optString("year", null);
			p.items.add(item);
		}
		a = o.getJSONArray("shuffleOrder");
		for(int n = 0; n < a.length(); n++)
			p.shuffleOrder.add(a.getInt(n));
		return p;
	}

	/**
	 * Builds a playlist from the track resource arrays. The activity uses (Context), the manager's
	 * expansion (id, title) of the playlist it replaces.
	 */
	public static class PlaylistBuilder
	{
		public enum ExpanderState
		{
			DEFAULT, PENDING, RUNNING, DONE, CANCELLED
		}
		public String name;
		public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
		public ShuffleMode shuffleSetting = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatSetting = RepeatMode.OFF;
		public String ownerClass;
		public String sourceName;
		public String artworkUrl;
		public String description;
		public String category;
		public volatile ExpanderState state = ExpanderState.DEFAULT;
		private String id;
		private String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		/**
		 * The playlist's title is the screen's title; its id is the name given later.
		 */
		public PlaylistBuilder(Context context)
		{
			if((context instanceof Activity) && (((Activity)context).getTitle() != null))
				title = ((Activity)context).getTitle().toString();
		}
		/**
		 * An expander for an existing playlist: PENDING until its tracks are set.
		 */
		public PlaylistBuilder(String id, String title)
		{
			this.id = id;
			this.name = id;
			this.title = title;
			state = ExpanderState.PENDING;
		}
		/**
		 * One item per file; types are StreamType names. Stops early when cancelled.
		 */
		public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if(state == ExpanderState.PENDING) state = ExpanderState.RUNNING;
			for(int i = 0; (i < files.length) && !isCancelled(); i++)
				items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.StreamType.valueOf(types[i])));
			return this;
		}
		/**
		 * The first track is current; a shuffle order is made for every playlist, so turning
		 * shuffle on later has one.
		 */
		public Playlist build()
		{
			if(state == ExpanderState.RUNNING) state = ExpanderState.DONE;
			Playlist p = new Playlist();
			p.id = (id != null) ? id : name;
			p.name = name;
			p.title = title;
			p.ownerClass = ownerClass;
			p.shuffleMode = shuffleSetting;
			p.repeatMode = repeatSetting;
			p.expansionMode = expansionMode;
			p.expanderState = state;
			p.sourceName = sourceName;
			p.artworkUrl = artworkUrl;
			p.description = description;
			p.category = category;
			p.items = new ArrayList<AudioItem>(items);
			p.currentIndex = items.isEmpty() ? -1 : 0;
			p.shuffle();
			return p;
		}
		public void cancel()
		{
			state = ExpanderState.CANCELLED;
		}
		public boolean isCancelled()
		{
			return (state == ExpanderState.CANCELLED);
		}
	}

	/**
	 * Reads and writes a playlist as JSON with the time it was saved.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			IDLE, LOADING, SAVING, CANCELLED, FAILED, DONE
		}
		public volatile LoaderState state = LoaderState.IDLE;
		/**
		 * System.currentTimeMillis() of the save, read back by load.
		 */
		public long savedTime;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}
		/**
		 * Reads fileName from the app's files. FileNotFoundException when it is absent,
		 * IOException when it is not a playlist. A cancel during the read is kept.
		 */
		public void load(Context context, String fileName) throws IOException
		{
			state = LoaderState.LOADING;
			InputStream in = null;
			try
			{
				in = context.openFileInput(fileName);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while(((n = in.read(buffer)) > 0) && !isCancelled())
					bytes.write(buffer, 0, n);
				if(isCancelled()) return;
				JSONObject o = new JSONObject(bytes.toString("UTF-8"));
				savedTime = o.getLong("savedTime");
				playlist = fromJson(o);
				state = LoaderState.DONE;
			}
			catch(JSONException | IllegalArgumentException e)
			{
				state = LoaderState.FAILED;
				throw new IOException("Not a playlist: " + fileName, e);
			}
			catch(IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
			finally
			{
				if(in != null) in.close();
			}
		}
		/**
		 * Writes the playlist as UTF-8 JSON, stamped with the current time.
		 */
		public void write(DataOutputStream out) throws IOException
		{
			try
			{
				JSONObject o = playlist.toJson();
				savedTime = System.currentTimeMillis();
				o.put("savedTime", savedTime);
				out.write(o.toString().getBytes("UTF-8"));
			}
			catch(JSONException e)
			{
				throw new IOException(e);
			}
		}
		public boolean isCancelled()
		{
			return (state == LoaderState.CANCELLED);
		}
	}
}
