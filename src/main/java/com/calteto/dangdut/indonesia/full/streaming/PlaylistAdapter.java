/*
 * Adapts a Playlist to a RecyclerView. getItemCount and getItem read the playlist field, which
 * setPlaylist can swap before every row is rebound, and onBindViewHolder fills each row and marks
 * the one the playlist reports as current. Each ViewHolder looks up its row views once, then
 * passes clicks and context-menu creation to the screen's listeners with the row's adapter
 * position at the moment of the event.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items, one row each (title and description) in the row layout the screen
 * passes; the playlist's current item is marked (activated row, indicator shown). Row clicks and
 * row context menus go to the screen by position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Gets the position from getAdapterPosition when the click happens, so it can be
     * RecyclerView.NO_POSITION (-1) if the row is being removed.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Lets the screen fill the menu for the long-pressed row, given that row's adapter position.
     */
    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Inflated for every row; if this layout lacks any of the three row views, that view is simply
     * left unset.
     */
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; null counts as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist,
                           int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because no item-level difference between the old and new playlist is
        // worked out.
        notifyDataSetChanged();
    }

    /**
     * @return the item at position, or null
     */
    public AudioItem getItem(int position) {
        // Range handling is left to Playlist.getItem; only a missing playlist is turned into null
        // here.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Worked out once and used for both the indicator and the activated state, so the two
        // always agree.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : null);
        }
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            // A null or empty description hides the view with GONE so it takes no space; for
            // example "" leaves only the title in the row.
            holder.description.setVisibility(description != null && description.length() > 0
                    ? View.VISIBLE : View.GONE);
        }
        if (holder.indicator != null) {
            // INVISIBLE rather than GONE keeps the indicator's space, so a row has the same layout
            // whether it is current or not.
            holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        }
        // The activated state lets a background selector in the row layout, if there is one,
        // highlight the current item.
        holder.itemView.setActivated(current);
    }

    /**
     * Not static, so its listeners can reach the adapter's clickListener and contextMenuListener
     * fields.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View indicator;

        ViewHolder(View itemView) {
            super(itemView);
            // findViewById returns null for ids the row layout lacks, which is why
            // onBindViewHolder checks each view before using it.
            title = (TextView) itemView.findViewById(R.id.audio_list_row_title);
            description = (TextView) itemView.findViewById(R.id.audio_list_row_description);
            indicator = itemView.findViewById(R.id.audio_list_row_indicator);
            // Registered once per holder; recycled holders keep these listeners, so the position
            // is read only when the event fires.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
