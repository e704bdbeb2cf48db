/*
 * Adapts a Playlist to a RecyclerView by reading every row fresh from the playlist and the
 * optional TrackSource each time it is bound, so the adapter keeps no copy of track data.
 * setPlaylist and setTrackSource swap either source and redraw all rows. A new current track or a
 * change between playing and paused shows only after a rebind, which the adapter does not start on
 * its own. The view holder reports taps and menu requests by adapter position, and the listener
 * looks the track up again through getItem.
 */
package com.MelroLio.TonyRobbinsMotivationalApp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of the episode list. Each row shows the episode's title, its cache status and saved
 * position from the track source, and a play or pause mark on the playlist's current track while
 * it is playing or paused. A tap is handed to the OnTrackClickListener, and a long press builds
 * the row's context menu through the OnCreateTrackContextMenuListener; the menu's items come back
 * to the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnCreateTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackClickListener trackClickListener;
    private final OnCreateTrackContextMenuListener contextMenuListener;
    /**
     * May be null: getItem and getItemCount then treat the list as empty, so the RecyclerView
     * shows no rows.
     */
    private Playlist playlist;
    private TrackSource trackSource;

    public PlaylistAdapter(Context context, OnTrackClickListener trackClickListener,
                           OnCreateTrackContextMenuListener contextMenuListener,
                           Playlist playlist, TrackSource trackSource) {
        this.context = context;
        this.trackClickListener = trackClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.trackSource = trackSource;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * null detaches the source: the rows then show no status and no saved position.
     */
    public void setTrackSource(TrackSource trackSource) {
        this.trackSource = trackSource;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null when there is no playlist or the position is outside it, by way of
        // Playlist.getItem.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false);
        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A position that no longer matches a track leaves the recycled row as it was, not
        // cleared.
        if (item == null) {
            return;
        }
        holder.titleView.setText(item.title);
        // Without a track source the row falls back to status NONE and progress -1, which leaves
        // the position text blank.
        CacheItem.Status status = CacheItem.Status.NONE;
        int progress = -1;
        if (trackSource != null) {
            status = trackSource.getStatus(item.uri);
            progress = trackSource.getProgress(item.uri);
        }
        holder.statusView.setText(status.toDisplayString(context));
        // Only a positive saved position is shown; 0 and the -1 default both give an empty text.
        holder.positionView.setText(progress > 0 ? FormatUtils.formatTime(progress) : "");
        int mark = 0;
        // isCurrent is false for -1, so no row is marked when there is no current track; the
        // current row in the Stopped state gets no mark either.
        if (playlist.isCurrent(position)) {
            if (playlist.state == AudioService.PlaybackState.Playing) {
                mark = android.R.drawable.ic_media_play;
            } else if (playlist.state == AudioService.PlaybackState.Paused) {
                mark = android.R.drawable.ic_media_pause;
            }
        }
        // Visibility is set in both branches because a recycled holder may still show the previous
        // row's mark.
        if (mark != 0) {
            holder.stateView.setImageResource(mark);
            holder.stateView.setVisibility(View.VISIBLE);
        } else {
            holder.stateView.setVisibility(View.GONE);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView statusView;
        final TextView positionView;
        final ImageView stateView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            statusView = (TextView) itemView.findViewById(R.id.item_status);
            positionView = (TextView) itemView.findViewById(R.id.item_position);
            stateView = (ImageView) itemView.findViewById(R.id.item_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION while the row is being removed or the data changed and layout has not
            // caught up; such taps are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                trackClickListener.onTrackClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Same guard as onClick: no menu is built for a row without a valid position.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        }
    }
}
