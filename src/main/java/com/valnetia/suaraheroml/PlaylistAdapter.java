/*
 * Binds Playlist items to RecyclerView rows and routes each row's tap and long press to listeners
 * the screen supplies. A null playlist reads as an empty list, and setPlaylist swaps the list and
 * redraws. Both listeners are attached once per holder in onCreateViewHolder and read the holder's
 * adapter position when the event fires, so a recycled holder always reports the row it currently
 * shows.
 */
package com.valnetia.suaraheroml;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, each showing its track's title and description in the screen's row
 * layout. A tap goes to the ItemClickListener. A long press opens the row's context menu: the
 * ContextMenuListener adds the screen's entries, then a downloadable track gets the offline cache
 * and playback entries, whose group ids the activities' onContextItemSelected handles (unless the
 * screen turns them off). Every item id is the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives holder.getAdapterPosition(), which RecyclerView gives as NO_POSITION (-1) while a
     * row is being removed or is not yet laid out.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called before the cache entries are added, so the screen's own entries come first in the
     * menu.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Group ids and titles of the entries for a downloadable track. Group 15 (play by swipe) has
     * no menu entry.
     */
    private static final int[][] CACHE_ENTRIES = {
            {11, R.string.audio_context_menu_download_and_play},
            {12, R.string.audio_context_menu_download},
            {13, R.string.audio_context_menu_cancel_download},
            {14, R.string.audio_context_menu_play},
            {16, R.string.audio_context_menu_pause},
            {17, R.string.audio_context_menu_stop},
            {18, R.string.audio_context_menu_restart},
            {19, R.string.audio_context_menu_delete_download},
    };

    /**
     * Looks up the two TextViews once per inflated row so that binding does not search the view
     * tree; the row layout must contain the ids title and description.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row, so each screen can pass its own row design.
     */
    private final int rowLayout;
    private Playlist playlist;
    /**
     * Starts true, so the cache entries appear until a screen calls setCacheEntriesShown(false).
     */
    private boolean cacheEntriesShown = true;

    /**
     * Both listeners are called without a null check, so a screen must pass non-null ones.
     */
    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist and redraws. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every visible row, because no difference between the old and the new list is
        // computed.
        notifyDataSetChanged();
    }

    /**
     * Whether a downloadable track's row menu offers the cache and playback entries (it does
     * unless turned off); a screen without the offline cache turns them off.
     */
    public void setCacheEntriesShown(boolean shown) {
        cacheEntriesShown = shown;
    }

    /** The AudioItem at position, or null. */
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent applies the layout's own size parameters, and attachToRoot is false
        // because RecyclerView adds the view itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured at creation, because the
                // holder is reused for other rows.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                int position = holder.getAdapterPosition();
                contextMenuListener.onCreateContextMenu(menu, position);
                // getItem gives null when no playlist is set, and the check below then leaves only
                // the screen's entries.
                AudioItem item = (AudioItem) getItem(position);
                if (cacheEntriesShown && (item != null) && item.isDownloadable()) {
                    for (int[] entry : CACHE_ENTRIES) {
                        // The group id says which action was chosen and the item id carries the
                        // row position, so the handler can find the track.
                        menu.add(entry[0], position, 0, entry[1]);
                    }
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        // Empty strings clear any text left from the row this recycled holder showed before.
        holder.title.setText((item != null) ? item.title : "");
        holder.description.setText((item != null) ? item.description : "");
    }
}
