package com.music.HimmatSandhuSongs;

import android.net.Uri;
import android.os.Environment;

import com.music.HimmatSandhuSongs.AudioCacheApi.StatusListener;
import com.music.HimmatSandhuSongs.CacheItem.DownloadStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache entries by URI. Read and changed from the main thread and from the cache services'
 * worker threads.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDelete(String uri, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public DeleteListener deleteListener;
	public StatusListener statusListener;
	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public boolean hasEntry(String uri) {
		return uri != null && items.containsKey(uri);
	}

	/**
	 * The entry itself, or an empty item when there is none.
	 */
	public CacheItem getItem(String uri) {
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null ? item : CacheItem.empty();
	}

	public DownloadStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	/**
	 * Creates the entry if needed. The status listener hears only of real changes.
	 */
	public void setStatus(String uri, DownloadStatus status) {
		CacheItem item = entry(uri);
		if (item != null && item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(uri, status);
			}
		}
	}

	public void setDownloaded(String uri, boolean downloaded) {
		CacheItem item = entry(uri);
		if (item != null) {
			item.hasFile = downloaded;
		}
	}

	/**
	 * Saves the playback position of a URI that has an entry.
	 */
	public void setProgress(String uri, int progress) {
		CacheItem item = uri != null ? items.get(uri) : null;
		if (item != null) {
			item.progress = progress;
		}
	}

	public boolean isCached(String uri) {
		return getItem(uri).hasFile;
	}

	/**
	 * The full path of a URI's file, or of a stored file path (a name in the cache directory or
	 * a full path); "" when the URI has no file path.
	 */
	public String getPath(String filename) {
		if (filename == null || filename.length() == 0) {
			return "";
		}
		CacheItem item = items.get(filename);
		String path = item != null ? item.filePath : filename;
		if (path.length() == 0 || path.startsWith(File.separator)) {
			return path;
		}
		return new File(getDirectory(), path).getPath();
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.music.HimmatSandhuSongs/files/audio_cache").getPath();
	}

	/**
	 * A name that is the same for the same URI and differs between URIs, with the URI's file
	 * extension.
	 */
	public String getFileName(String uri) {
		String segment = Uri.parse(uri).getLastPathSegment();
		int dot = segment != null ? segment.lastIndexOf('.') : -1;
		return UUID.nameUUIDFromBytes(uri.getBytes()) + (dot >= 0 ? segment.substring(dot) : "");
	}

	public void setPath(String uri, String name) {
		CacheItem item = entry(uri);
		if (item != null) {
			item.filePath = name;
		}
	}

	/**
	 * Takes in the other map's entries. For a URI in both, the other (newer) entry wins unless
	 * only this one has a file; a file replaced by another file is deleted.
	 */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			String uri = entry.getKey();
			CacheItem newer = entry.getValue();
			CacheItem older = items.get(uri);
			if (older != null && older.hasFile) {
				if (!newer.hasFile) {
					continue;
				}
				String path = getPath(older.filePath);
				if (!path.equals(getPath(newer.filePath))) {
					boolean success = new File(path).delete();
					if (deleteListener != null) {
						deleteListener.onDelete(uri, path, success);
					}
				}
			}
			items.put(uri, newer);
		}
	}

	void write(DataOutputStream out) throws IOException {
		Map<String, CacheItem> copy = new HashMap<String, CacheItem>(items);
		out.writeInt(copy.size());
		for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeBoolean(item.hasFile);
			out.writeUTF(item.filePath);
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap cache = new AudioCacheMap(null);
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = new CacheItem();
			String uri = in.readUTF();
			item.status = DownloadStatus.valueOf(in.readUTF());
			item.hasFile = in.readBoolean();
			item.filePath = in.readUTF();
			item.progress = in.readInt();
			cache.items.put(uri, item);
		}
		return cache;
	}

	private CacheItem entry(String uri) {
		if (uri == null || uri.length() == 0) {
			return null;
		}
		CacheItem item = new CacheItem();
		CacheItem existing = items.putIfAbsent(uri, item);
		return existing != null ? existing : item;
	}
}
