/*
 * Feeds a Playlist's tracks to a RecyclerView, one view inflated from rowLayout per track. The
 * adapter keeps only a reference to the playlist, and setPlaylist swaps that reference. Listeners
 * are attached once per holder when it is created. Each click or menu request looks up the
 * holder's position at that moment, so recycled rows report the track they currently show.
 */
package com.brameto.lagugeishaoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track in row order. The current row is highlighted, and while it plays or is
 * paused its title says so. Clicks and context menus go to the listeners with the row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    /**
     * Both listeners are called without a null check, so they must be non-null.
     */
    PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                    ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, since the new playlist may differ in size,
     * order and current track.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        final RowHolder holder = new RowHolder(view);
        // The position is read when the event fires, not fixed at creation, because the holder is
        // reused for other rows; getAdapterPosition gives NO_POSITION (-1) while a pending data
        // change has not been laid out.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // onBindViewHolder only runs for positions below getItemCount, which is 0 when playlist is
        // null, so playlist is non-null here.
        boolean current = playlist.getCurrentIndex() == position;
        String title = (item != null) ? item.title : "";
        if (current && playlist.playerState == AudioService.PlayerState.Playing) {
            title = "\u25B6 " + title;
        } else if (current && playlist.playerState == AudioService.PlayerState.Paused) {
            title = "\u2016 " + title;
        }
        holder.title.setText(title);
        // Typeface and background are set on both branches because recycled holders keep what the
        // previous row gave them; a color of 0 is transparent, clearing an old highlight.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText((item != null) ? item.description : "");
        holder.itemView.setBackgroundColor(current
                ? ContextCompat.getColor(context, R.color.current_row)
                : 0);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
        }
    }
}
