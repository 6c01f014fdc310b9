/*
 * Shows a Playlist in a list view with one TextView row per item. Positions are used as playlist
 * indexes, so getItem and getView ask the playlist directly, and setPlaylist swaps the data and
 * tells the view to redraw every row.
 */
package com.elnetro.iraki;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per playlist item: its title, or its location when it has no title. The current item
 * is shown in bold. List positions are playlist indices.
 */
class PlaylistAdapter extends BaseAdapter {
	private final Context context;
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.context = context;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public int getCount() {
		// A null playlist gives zero rows, so getItem and getView, which use the playlist without
		// checking it, are not called before one is set.
		return playlist == null ? 0 : playlist.size();
	}

	public Object getItem(int position) {
		return playlist.getItem(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout's root must be a TextView, since both recycled and newly inflated views
		// are cast to one.
		TextView row = (TextView) convertView;
		if (row == null) {
			row = (TextView) LayoutInflater.from(context).inflate(rowLayout, parent, false);
		}
		AudioItem item = playlist.getItem(position);
		String title = item.getTitle();
		row.setText(title != null && title.length() > 0 ? title : item.getLocation());
		// Recycled rows keep their last typeface, so every row that is not current is set back to
		// NORMAL explicitly.
		row.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
		return row;
	}
}
