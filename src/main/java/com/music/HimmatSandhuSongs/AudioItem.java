package com.music.HimmatSandhuSongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist: an asset path (relative to the playlist folder) or a remote URL.
 */
public class AudioItem implements Parcelable
{
	public enum StreamType
	{
		ON_DEMAND, LIVE;
		public boolean isLive()
		{
			return (this == LIVE);
		}
	}
	public String title;
	public String artist;
	public String album;
	public String year;
	public String url;
	public String description;
	public StreamType streamType;
	public AudioItem(String title, String url, String description, StreamType streamType)
	{
		this.title = title;
		this.url = url;
		this.description = description;
		this.streamType = streamType;
	}
	/**
	 * Remote http(s) items show their URL in shared text.
	 */
	public boolean showsUrl()
	{
		return hasScheme(url, "http:") || hasScheme(url, "https:");
	}
	public boolean isCacheable()
	{
		return showsUrl() && !streamType.isLive();
	}
	/**
	 * Anything that is not a URL of a known scheme is a path in the app's assets.
	 */
	public boolean isAsset()
	{
		return !(showsUrl() || hasScheme(url, "file:") || hasScheme(url, "content:"));
	}
	private static boolean hasScheme(String url, String scheme)
	{
		return (url != null) && url.regionMatches(true, 0, scheme, 0, scheme.length());
	}
	public static AudioItem empty()
	{
		return new AudioItem("", "", "", StreamType.ON_DEMAND);
	}
	/**
	 * Trims the URL and drops trailing slashes: "http://a/b/ " gives "http://a/b".
	 */
	public static String normalizeUrl(String url)
	{
		if(url == null) return null;
		String u = url.trim();
		while(u.endsWith("/"))
			u = u.substring(0, u.length() - 1);
		return u;
	}
	/**
	 * Same track: both present with the same normalized URL, ignoring case.
	 */
	public static boolean isSameTrack(AudioItem a, AudioItem b)
	{
		return (a != null) && (b != null) && (a.url != null) && (b.url != null) && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
	}
	@Override
	public boolean equals(Object o)
	{
		if(this == o) return true;
		if(!(o instanceof AudioItem)) return false;
		AudioItem i = (AudioItem)o;
		return ObjectUtils.equal(title, i.title) && ObjectUtils.equal(artist, i.artist) && ObjectUtils.equal(album, i.album)
			&& ObjectUtils.equal(year, i.year) && ObjectUtils.equal(url, i.url) && ObjectUtils.equal(description, i.description)
			&& (streamType == i.streamType);
	}
	@Override
	public int hashCode()
	{
		return Arrays.hashCode(new Object[] {title, artist, album, year, url, description, streamType});
	}
	@Override
	public int describeContents()
	{
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(url);
		out.writeString(description);
		out.writeString(streamType.name());
	}
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			String title = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			AudioItem item = new AudioItem(title, in.readString(), in.readString(), StreamType.valueOf(in.readString()));
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}
		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
