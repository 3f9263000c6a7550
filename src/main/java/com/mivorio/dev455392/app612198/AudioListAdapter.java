/*
 * A RecyclerView adapter over a Playlist that can be swapped at any time. Each bind reads the
 * playlist's current index and player state and the published cache map, so rows show current,
 * playing, paused and cached marks; a row's context menu gets the page's own entries first, then
 * the track actions.
 */
package com.mivorio.dev455392.app612198;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio page's track list: each track's title, whether it is the current, playing
 * or paused track, and whether it is in the download cache. A tap goes to the page's
 * ItemClickListener; a long press builds the row's context menu through the page's
 * ContextMenuListener, then adds the cache and playback entries (menu groups 11 to 19) that fit the
 * row's state.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void buildContextMenu(ContextMenu menu, int trackIndex);
    }

    /** The cache file all audio pages switch AudioCacheService to. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Each track action has its own menu group, and the item id is the track index, so a menu
     * handler reads the action from the group and the track from the id.
     */
    static final int MENU_GROUP_TRACK_DOWNLOAD_AND_PLAY = 11;
    static final int MENU_GROUP_TRACK_DOWNLOAD = 12;
    static final int MENU_GROUP_TRACK_CANCEL_DOWNLOAD = 13;
    static final int MENU_GROUP_TRACK_PLAY = 14;
    static final int MENU_GROUP_TRACK_PLAY_NO_CACHE = 15;
    static final int MENU_GROUP_TRACK_PAUSE = 16;
    static final int MENU_GROUP_TRACK_STOP = 17;
    static final int MENU_GROUP_TRACK_REWIND = 18;
    static final int MENU_GROUP_TRACK_DELETE = 19;

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null; the count is then 0, so no row is bound.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ in length and order.
        notifyDataSetChanged();
    }

    /** The track at the index, null when there is none. */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // playlist is non-null here because rows are bound only for positions below getItemCount,
        // which is 0 without a playlist.
        boolean current = playlist.getCurrentIndex() == position;
        // Rows are recycled, so a row that isn't current must get back the layout's own colour
        // saved in titleColor.
        holder.title.setTextColor(current ? ContextCompat.getColor(context, R.color.audio_row_current)
                : holder.titleColor);
        // Only the current row shows a player state, and Preparing shows as playing.
        AudioService.PlaybackState state = current ? playlist.playerState : null;
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.state.setText(R.string.audio_row_playing);
            holder.state.setTextColor(ContextCompat.getColor(context, R.color.audio_row_playing));
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.state.setText(R.string.audio_row_paused);
            holder.state.setTextColor(ContextCompat.getColor(context, R.color.audio_row_paused));
        } else {
            // A current track in any other state shows the current label; other rows get empty
            // text.
            holder.state.setText(current ? context.getString(R.string.audio_row_current) : "");
            holder.state.setTextColor(ContextCompat.getColor(context, R.color.audio_row_current));
        }
        holder.cached.setVisibility(item != null && isCached(item.uri) ? View.VISIBLE : View.GONE);
    }

    private static boolean isCached(String uri) {
        // Reads the published map on each call; while none is published, every track reads as not
        // cached.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        return cache != null && uri != null && cache.isCached(uri);
    }

    /** Adds the row's cache and playback entries, by the track's cache and playback state. */
    void addTrackActions(ContextMenu menu, int index) {
        AudioItem item = getItem(index);
        if (item == null) {
            return;
        }
        boolean current = playlist.getCurrentIndex() == index;
        AudioService.PlaybackState state = current ? playlist.playerState : null;
        boolean playing = state == AudioService.PlaybackState.Playing
                || state == AudioService.PlaybackState.Preparing;
        // Cacheable needs a FILE track with an http or https uri.
        boolean cacheable = item.isDownloadable() && !item.type.isLiveStream();
        boolean cached = cacheable && isCached(item.uri);
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // status is null while the map isn't published, so no cancel entry is offered then.
        CacheItem.CacheStatus status = cache != null ? cache.getStatus(item.uri) : null;
        boolean downloading = status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING;
        // For example, the current track playing and cached gets Pause, Stop, Rewind and Delete; a
        // track that isn't current, cached or downloading, with an http FILE uri, gets Play,
        // Download and play, and Download.
        if (!playing) {
            menu.add(MENU_GROUP_TRACK_PLAY, index, 0, R.string.audio_context_menu_play);
        }
        if (cached && !playing) {
            menu.add(MENU_GROUP_TRACK_PLAY_NO_CACHE, index, 0, R.string.audio_context_menu_play_no_cache);
        }
        if (playing) {
            menu.add(MENU_GROUP_TRACK_PAUSE, index, 0, R.string.audio_context_menu_pause);
        }
        // Stop and Rewind appear for a paused track as well as a playing one.
        if (playing || state == AudioService.PlaybackState.Paused) {
            menu.add(MENU_GROUP_TRACK_STOP, index, 0, R.string.audio_context_menu_stop);
            menu.add(MENU_GROUP_TRACK_REWIND, index, 0, R.string.audio_context_menu_rewind);
        }
        // A queued or running download replaces both download entries with Cancel.
        if (cacheable && downloading) {
            menu.add(MENU_GROUP_TRACK_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
        } else if (cacheable && !cached) {
            menu.add(MENU_GROUP_TRACK_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(MENU_GROUP_TRACK_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
        }
        if (cached) {
            menu.add(MENU_GROUP_TRACK_DELETE, index, 0, R.string.audio_context_menu_delete);
        }
    }

    /**
     * An inner class, so each row reaches the adapter's listeners and addTrackActions directly.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;
        final TextView cached;
        /**
         * Saved once at creation from the inflated layout, before any bind changes the colour.
         */
        final int titleColor;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.audio_row_title);
            state = (TextView) row.findViewById(R.id.audio_row_state);
            cached = (TextView) row.findViewById(R.id.audio_row_cached);
            titleColor = title.getCurrentTextColor();
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            // The page's entries are added first, so they sit above the track actions in the menu.
            if (contextMenuListener != null) {
                contextMenuListener.buildContextMenu(menu, index);
            }
            addTrackActions(menu, index);
        }
    }
}
