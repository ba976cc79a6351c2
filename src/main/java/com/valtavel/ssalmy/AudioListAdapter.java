/*
 * Binds the tracks of a Playlist to RecyclerView rows built from the layout resource passed in,
 * reading the playlist on every bind rather than keeping its own copy. Each row gets its click and
 * context-menu listeners once, when its holder is created. Those listeners read the holder's
 * position at the time of the event, so reused or moved rows still report the right track. The
 * playlist can be replaced later with setPlaylist, and while it is null the list is empty.
 */
package com.valtavel.ssalmy;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with the title and description; the current track's
 * title is bold. A click hands the row's position to the item listener. A long press opens the
 * row's context menu, which the context menu creator fills; the chosen item goes to the
 * activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.row_title);
            this.description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener itemListener;
    private final ContextMenuCreator contextMenuCreator;
    private final int rowLayoutRes;
    /**
     * May be null; getItemCount and getItem then report no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener itemListener, ContextMenuCreator contextMenuCreator,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.contextMenuCreator = contextMenuCreator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, which also moves the bold marking to the new playlist's current
        // index.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null when there is none.
     */
    public Object getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(this.inflater.inflate(this.rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured at creation, because one
                // holder is reused for many positions.
                itemListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // The listener also makes the row long-clickable; a long press then shows this menu.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuCreator.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so the playlist is non-null here;
        // a null item clears both texts.
        AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // Both styles are set on every bind because holders are reused, and a row once bold would
        // otherwise stay bold. For example, with current index 3 only the row at position 3 is
        // bold. The bold row moves only when the adapter is notified, as setPlaylist does.
        holder.title.setTypeface(null, position == this.playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
    }
}
