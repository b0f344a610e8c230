/*
 * Binds each position of the current Playlist to a row inflated from the layout resource the
 * screen passes in. Taps and context-menu requests are forwarded with the row's adapter position.
 * Row status is worked out on every bind from the playlist's playerState, which AudioService keeps
 * in step, and from the cache map registered for AudioService.CACHE_FILE. addTrackActions builds
 * the matching context menu for one track from the state of the bound services.
 */
package com.mivorio.dev794332.app950522;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title, description and the track's state (playing, paused,
 * downloaded, downloading, live). A tap and a long press go to the screen's two listeners.
 */
class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            status = row.findViewById(R.id.row_status);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * A layout resource id; the layout must contain row_title, row_description and row_status.
     */
    private final int rowLayout;
    private Playlist playlist;

    AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                     Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ at any position.
        notifyDataSetChanged();
    }

    /** Null for a position with no track. */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not bind time, so a row moved since binding
                // reports where it is now. During a removal it can be RecyclerView.NO_POSITION
                // (-1), which is passed on as is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.status.setText(getStatus(position, item));
    }

    private String getStatus(int position, AudioItem item) {
        // Precedence: a playing or paused current track, then downloaded, then queued or
        // downloading, then live, else blank. Example: a paused current track that is also
        // downloaded shows paused.
        if (playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlayerState.Stopped) {
            return context.getString(playlist.playerState == AudioService.PlayerState.Paused
                    ? R.string.row_status_paused : R.string.row_status_playing);
        }
        AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
        if (cache != null && cache.isCached(item.uri)) return context.getString(R.string.row_status_downloaded);
        CacheItem.Status status = cache != null ? cache.getStatus(item.uri) : CacheItem.Status.NONE;
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            return context.getString(R.string.row_status_downloading);
        }
        return item.type.isLive() ? context.getString(R.string.row_status_live) : "";
    }

    /**
     * Adds the context-menu actions of groups 11 to 19 that apply to the track, with the track
     * index as the item id: download (and play), cancel a download, play, play from the start,
     * pause, stop, reset the stored progress and delete the download.
     */
    static void addTrackActions(ContextMenu menu, int index, Playlist playlist, AudioService audioService,
                                AudioCacheService cacheService) {
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        // The service must be playing this same playlist, this row must be its current track, and
        // playback must not be stopped; Preparing counts as current.
        boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(index) && !audioService.isStopped();
        CacheItem cached = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
        boolean downloading = cached.status == CacheItem.Status.QUEUED || cached.status == CacheItem.Status.DOWNLOADING;
        // Example: Playing adds pause and play-from-start; Preparing adds only play-from-start,
        // since isPlaying is false; Paused or not current adds play.
        if (current && !audioService.isPaused()) {
            if (audioService.isPlaying()) menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(15, index, 0, R.string.audio_context_menu_play_from_start);
        } else {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        }
        if (current) menu.add(17, index, 0, R.string.audio_context_menu_stop);
        // The download entries require !downloading and cancel requires downloading, so they never
        // appear together.
        if (item.isDownloadable() && !item.type.isLive() && !cached.downloaded && !downloading) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
        if (downloading) menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        // Reset progress needs the audio service bound, and applies to the current track or to one
        // with stored progress.
        if (audioService != null && (current || cached.progress > 0)) {
            menu.add(18, index, 0, R.string.audio_context_menu_reset_progress);
        }
        if (cached.downloaded) menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
    }
}
