/*
 * Shows a playlist's tracks in a RecyclerView, one inflated row per item, with the title, an
 * optional description and a marker on the current track. Each row view registers its own click
 * and context-menu handlers. These turn the row into its adapter position and pass it to the
 * listeners given at construction; a null listener ignores the event. Row count and contents come
 * from the playlist field, which setPlaylist swaps and refreshes in full.
 */
package com.music.HimmatSandhuSongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track: title, description and a mark on the current track. A tap selects the
 * track, a long press opens the track menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
	public interface TrackSelectionListener
	{
		void onTrackSelected(int position);
	}
	public interface TrackContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}
	public Playlist playlist;
	private final LayoutInflater inflater;
	private final TrackSelectionListener selectionListener;
	private final TrackContextMenuListener menuListener;

	public PlaylistAdapter(Context context, TrackSelectionListener selectionListener, TrackContextMenuListener menuListener, Playlist playlist)
	{
		this.inflater = LayoutInflater.from(context);
		this.selectionListener = selectionListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is rebound, since the whole list and the current mark may differ.
		notifyDataSetChanged();
	}
	@Override
	public int getItemCount()
	{
		// No playlist shows an empty list.
		return (playlist != null) ? playlist.size() : 0;
	}
	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
	}
	@Override
	public void onBindViewHolder(TrackHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		boolean hasDescription = (item.description != null) && (item.description.length() > 0);
		holder.description.setText(item.description);
		// An empty or null description hides the second line, so the row collapses to the title.
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		// INVISIBLE keeps the marker's space, so titles stay aligned whether or not a row is
		// current.
		holder.current.setVisibility(playlist.isCurrentAt(position) ? View.VISIBLE : View.INVISIBLE);
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final ImageView current;
		TrackHolder(View view)
		{
			super(view);
			title = (TextView)view.findViewById(android.R.id.text1);
			description = (TextView)view.findViewById(android.R.id.text2);
			current = (ImageView)view.findViewById(R.id.row_current);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}
		@Override
		public void onClick(View v)
		{
			// getAdapterPosition is the row's current place in the data, which can be NO_POSITION
			// (-1) while the list is being updated.
			if(selectionListener != null) selectionListener.onTrackSelected(getAdapterPosition());
		}
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			if(menuListener != null) menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
