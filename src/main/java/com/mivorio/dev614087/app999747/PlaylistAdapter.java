/*
 * Feeds a RecyclerView one row per track of a Playlist, inflated from the layout given at
 * construction. Each row's holder forwards taps and context-menu creation to the listeners with
 * its adapter position, so the owner maps that back through getItem. setPlaylist swaps the list
 * and rebinds every row.
 */
package com.mivorio.dev614087.app999747;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a page's track list: one row (the page's row layout) for each track of its playlist,
 * showing the track's title and description; the playlist's current track is the activated row.
 * A tap on a row goes to the TrackClickListener, a long press builds the row's context menu
 * through the TrackContextListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View row) {
            super(row);

            titleView = row.findViewById(R.id.list_item_title);
            descriptionView = row.findViewById(R.id.list_item_description);

            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Either listener may be null; the row then ignores that gesture.
            if (clickListener != null)
                clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextListener != null)
                contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    /**
     * Must contain views with ids list_item_title and list_item_description; the holder reads
     * both.
     */
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextListener contextListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        // Rebinds everything, since no finer change is computed.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // A null playlist counts as empty: no item and a count of zero, so no rows are shown.
        return (playlist == null) ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent supplies the
        // layout params.
        return new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);

        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        // Null and empty descriptions both hide the view (GONE), so the row shrinks to the title
        // alone.
        holder.descriptionView.setVisibility(((item.description != null) && (item.description.length() > 0)) ? View.VISIBLE : View.GONE);
        // Set true or false on every bind, so a recycled row never keeps the highlight of the
        // track it showed before.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }
}
