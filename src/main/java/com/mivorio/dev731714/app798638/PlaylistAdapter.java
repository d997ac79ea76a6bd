/*
 * Feeds a RecyclerView one row per track of the held Playlist, inflated from the layout id given
 * to the constructor, with android.R.id.text1 showing the title. Binding asks the playlist which
 * index is current and marks that row bold and activated. Each TrackHolder registers itself for
 * taps and context-menu creation and forwards the row's adapter position to the two listeners, so
 * callers resolve the track through getItem. setPlaylist swaps the data and rebinds every row.
 */
package com.mivorio.dev731714.app798638;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, showing its title, with the current track marked. A tap goes to
 * the ItemClickListener and a long press opens the ContextMenuListener's menu, both with the row's
 * position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Replaces the whole data set; notifyDataSetChanged rebinds all rows, so the current-track
     * mark follows the new playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null for a null playlist or an index the playlist rejects, so a stale position passed back
     * from a listener yields null instead of a lookup on a bad index.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows while no playlist is set, which also keeps onBindViewHolder, whose playlist
        // use has no null check, from being called.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(playlist.getItem(position).title);
        // A null typeface keeps the view's font family and changes only the style; setActivated
        // marks the current row for state-based drawables as well.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;

        TrackHolder(View row) {
            super(row);
            // The row layout must contain a TextView with android.R.id.text1, otherwise this
            // lookup yields null.
            title = (TextView) row.findViewById(android.R.id.text1);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's place in the adapter's current data, not the
            // position it was last bound at.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
