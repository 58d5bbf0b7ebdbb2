package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// Rows of a playlist: title and description, the current track in bold. A tap selects the track,
// a long press opens its context menu.
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    TrackListAdapter(Context context, OnTrackSelectedListener selectedListener,
                     OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(rowLayoutRes, parent, false);
        final ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean untitled = item.title == null || item.title.trim().length() == 0;
        holder.title.setText(untitled ? item.uri : item.title);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (item.description == null || item.description.length() == 0) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setText(item.description);
            holder.description.setVisibility(View.VISIBLE);
        }
    }
}
