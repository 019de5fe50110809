/*
 * Adapts a Playlist to a RecyclerView. Each row, inflated from audio_track_row, shows an item's
 * title and description. Only the current index also shows a state label, and only while the
 * player is playing, preparing or paused. The playlist can be swapped through setPlaylist, which
 * redraws every row, and a null playlist gives an empty list. Row taps and context menu requests
 * go back to the two listeners with the row's adapter position.
 */
package com.music.ParmishVermaSongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The songs list: one row a playlist item, with its title and description; the current item's
 * row shows the player state
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onItemClicked(int position);
    }

    public interface ContextMenuListener {
        void onPopulateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * May be null; getItem and getItemCount then answer null and zero, so no row is bound.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, since the new playlist may differ in size, items and current index.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);

        int stateId = 0;
        // Only the current row shows a state. A null player state, or any state but the three
        // below, leaves stateId at 0 and hides the label; Preparing shows the same text as
        // Playing.
        if (playlist.isCurrentIndex(position) && playlist.playerState != null) {
            switch (playlist.playerState) {
            case Playing:
            case Preparing:
                stateId = R.string.track_state_playing;
                break;
            case Paused:
                stateId = R.string.track_state_paused;
                break;
            default:
                break;
            }
        }
        // Set on every bind because rows are recycled; GONE also frees the label's space.
        holder.state.setVisibility(stateId != 0 ? View.VISIBLE : View.GONE);
        if (stateId != 0) {
            holder.state.setText(stateId);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView)view.findViewById(R.id.track_row_title);
            description = (TextView)view.findViewById(R.id.track_row_description);
            state = (TextView)view.findViewById(R.id.track_row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // May be RecyclerView.NO_POSITION while data changes are pending; it is passed on as
            // is.
            clickListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onPopulateContextMenu(menu, getAdapterPosition());
        }
    }
}
