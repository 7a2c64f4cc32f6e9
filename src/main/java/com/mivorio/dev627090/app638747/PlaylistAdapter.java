/*
 * Adapts a Playlist to a RecyclerView, one row per track, showing the title, or the uri when the
 * title is empty, and the description, with the current track in bold and activated. Rows are read
 * straight from the Playlist each time they bind, so after the list or its cursor changes,
 * setPlaylist or a notify call is needed to redraw them. Taps and long presses reach the two
 * listeners with the row's adapter position.
 */
package com.mivorio.dev627090.app638747;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track: its title and description, the current track highlighted.
 * A tap selects a track and a long press builds its context menu, both through the listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface TrackSelectListener {
		void onTrackSelected(int position);
	}

	public interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackSelectListener selectListener;
	private final TrackContextMenuListener menuListener;
	private final int rowLayoutResId;
	/**
	 * May be null, in which case getItemCount reports zero rows, so onBindViewHolder, which reads
	 * it without a check, is not reached.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackSelectListener selectListener,
			TrackContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.selectListener = selectListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	/** Swaps the list shown; null shows no rows. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The AudioItem at position, or null when it is out of range. */
	public Object getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Each listener is attached once per holder and asks for the holder's position only when
		// the event fires, so a recycled row reports the track it shows now; that position is
		// NO_POSITION (-1) while the row is being removed.
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		// A feed episode starts with an empty title, so the uri keeps such a row from showing
		// blank.
		holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// GONE rather than INVISIBLE, so a track with no description takes no empty line.
		holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		holder.itemView.setActivated(current);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.track_row_title);
			description = (TextView) row.findViewById(R.id.track_row_description);
		}
	}
}
