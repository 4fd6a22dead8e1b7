/*
 * Shows the rows of a Playlist whose items it reads on every bind, together with an optional
 * CacheProvider. Either one can be replaced, which rebinds every row. The adapter does not watch
 * the playlist, so a change of items or current index shows only after the caller notifies it.
 * Each RowHolder turns its row's click and context-menu events into adapter positions for the two
 * listener interfaces.
 */
package com.mivorio.dev137436.app312524;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of the podcast list: each episode's title and its cache/playback status label from the
 * CacheProvider (none while no provider is connected); the playlist's current row is marked.
 * A tap goes to the ItemListener, a long press opens the row's context menu through the
 * ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemListener itemListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * May be null, which shows no rows.
	 */
	private Playlist playlist;
	/**
	 * May be null, which leaves every status label empty.
	 */
	private CacheProvider cacheProvider;

	public PlaylistAdapter(Context context, ItemListener itemListener, ContextMenuListener contextMenuListener,
			Playlist playlist, CacheProvider cacheProvider) {
		this.context = context;
		this.itemListener = itemListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.cacheProvider = cacheProvider;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setCacheProvider(CacheProvider cacheProvider) {
		this.cacheProvider = cacheProvider;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return this.playlist != null ? this.playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return this.playlist != null ? this.playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(this.context).inflate(R.layout.playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// Comparing with the current index marks no row when the index is -1.
		boolean current = this.playlist != null && this.playlist.getCurrentIndex() == position;
		holder.title.setText(item != null ? item.title : "");
		// The colour is reset on non-current rows too, because a recycled view keeps the
		// background it last had.
		holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(this.context, R.color.podcast_current_row) : Color.TRANSPARENT);
		String label = "";
		// The label is set on every bind, even to "", so a recycled row never shows another
		// episode's status.
		if (item != null && this.cacheProvider != null) {
			CacheItem.CacheStatus status = this.cacheProvider.getStatus(item.uri);
			if (status != null) {
				label = status.getLabel(this.context);
			}
		}
		holder.status.setText(label);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView status;

		RowHolder(View view) {
			super(view);
			this.title = (TextView) view.findViewById(R.id.row_title);
			this.status = (TextView) view.findViewById(R.id.row_status);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// NO_POSITION means the row is being removed or the data is changing, so the click is
			// dropped.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && itemListener != null) {
				itemListener.onItemClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Without a valid position the listener is not called and no items are added to the
			// menu.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
				contextMenuListener.onCreateItemContextMenu(menu, position);
			}
		}
	}
}
