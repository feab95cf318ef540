/*
 * Adapts a Playlist to a RecyclerView by reading each row's item from it at bind time rather than
 * copying the items, so a row shows the playlist's contents as they are when it is bound.
 * setPlaylist swaps the source and asks for every row to be rebound. Each holder sends its clicks
 * and context-menu requests back through the adapter's two optional listeners.
 */
package com.mivorio.dev137436.app459684;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists the items of a playlist, one row each with its title and description; the current item's
 * row is shown activated. Taps and long presses are handed to the listeners with the row's position.
 */
public class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.TrackViewHolder> {
    /**
     * May be null; getItemCount then reports 0, so onBindViewHolder, which reads this field
     * without a check, is never reached.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public AudioTrackAdapter(Context context, OnTrackClickListener clickListener,
                             OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Needed because the new playlist may differ in size and in every row; without it the list
        // keeps showing the old rows.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row's layout params resolve against it.
        return new TrackViewHolder(inflater.inflate(R.layout.radio_track_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // Set on every bind, true or false, because a recycled row keeps the activated state from
        // its previous position.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            description = itemView.findViewById(R.id.item_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition is read at tap time and can be RecyclerView.NO_POSITION (-1)
                // while an update is pending; it is passed on unchanged.
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }
}
