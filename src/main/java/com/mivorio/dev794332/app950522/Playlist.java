/*
 * Holds a screen's ordered tracks, the current index, and the shuffle and repeat modes. It
 * computes the next or previous index through an optional shuffled order that maps play positions
 * to item indices. PlaylistExpander builds a playlist from four parallel resource arrays on a
 * worker thread, with flags that allow cancelling. PlaylistLoader stores a playlist as JSON in
 * private files: open then readPlaylist to read, and save to write through a temp file. A volatile
 * counter bumped by every construction lets other threads see fully built playlists.
 */
package com.mivorio.dev794332.app950522;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, in the order of its resource arrays, with the current index and the
 * shuffle and repeat modes that decide which track follows.
 */
public class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Read by next and previous. ONE_TRACK repeats only on TRACK_END, and ALL_TRACKS wraps round
     * at both ends.
     */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: a user's request, or the end of the playing track. */
    enum AdvanceSource { MANUAL, TRACK_END }

    enum ExpandMode { AUTOMATIC }

    /** Bumped (a volatile write) by each playlist built, on whichever thread builds it. */
    private static volatile int builtCount;

    String id;
    String title;
    /** The asset folder that asset tracks' uris are relative to. */
    String folder;
    String author;
    String description;
    String artwork;
    String category;
    /**
     * Picks whether next and previous walk the item order or shuffledOrder.
     */
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Kept as passed. The expander and the loader hand over fresh lists, and no method here adds
     * or removes tracks.
     */
    private final List<AudioItem> items;
    /** The shuffled play order, as indices into items; null until shuffle() runs. */
    private List<Integer> shuffledOrder;
    /**
     * -1 means no current track: getCurrentItem returns null, and next starts at the first track
     * in play order.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, String folder, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.items = items;
        builtCount++;
    }

    /**
     * Called before the screens compare their playlist with the service's: reading the volatile
     * count makes all that a worker thread wrote into the playlists it built visible here.
     */
    static int prepare() {
        return builtCount;
    }

    /**
     * A screen's tracks go through its playlist manager (load, expand, save, refresh) when any of
     * them is remote; a list of assets alone is built at once.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter array. Empty arrays give false, so such a screen is built at once.
        for (int i = 0; i < files.length && i < types.length; i++) {
            // valueOf throws IllegalArgumentException for a name that is not an AudioItem.Type
            // constant.
            if (AudioItem.Type.valueOf(types[i]) != AudioItem.Type.ASSET) return true;
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index out of range. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The cache key of a track: its uri. */
    String getItemKey(int index) {
        AudioItem item = getItem(index);
        // Null when the index is out of range.
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Not range-checked: an invalid index makes getCurrentItem return null and isCurrentIndex
        // return false.
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        // The range check keeps -1 from matching when currentIndex is -1.
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, so an equal track from another playlist is not found;
            // indexOf(String) matches by uri instead.
            if (items.get(i) == item) return i;
        }
        return -1;
    }

    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first track with that uri wins when uris repeat.
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** Two playlists are the same playlist when they have the same id, whatever their tracks. */
    boolean isSamePlaylist(Playlist other) {
        // Null ids never match, unless both references are the same object.
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /** True when the other object is a playlist with the same tracks in the same order and the same current track. */
    boolean matches(Object other) {
        if (other == this) return true;
        // Size and current index are checked before the tracks, as cheap early exits.
        if (!(other instanceof Playlist) || ((Playlist) other).size() != size()
                || ((Playlist) other).currentIndex != currentIndex) return false;
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared pairwise with isSameTrack, not by reference.
            if (!items.get(i).isSameTrack(((Playlist) other).items.get(i))) return false;
        }
        return true;
    }

    boolean containsTracksOf(Playlist other) {
        if (other == null) return false;
        for (AudioItem item : other.items) {
            // Every uri of the other playlist must appear somewhere here, in any order. A null
            // other gives false and an empty one gives true.
            if (indexOf(item.uri) == -1) return false;
        }
        return true;
    }

    /** Draws a new random play order, used while the shuffle mode is SHUFFLE. */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        // For example, with 3 items the order starts as [0,1,2] and might become [2,0,1]: play
        // item 2, then item 0, then item 1.
        for (int i = 0; i < items.size(); i++) order.add(i);
        Collections.shuffle(order);
        shuffledOrder = order;
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) return -1;
        // In [2,0,1], item 0 is at position 1. In SEQUENTIAL mode, or before shuffle() runs, the
        // position equals the index.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffledOrder != null ? shuffledOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        // Inverse of positionOf: position 2 of [2,0,1] is item 1.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffledOrder != null ? shuffledOrder.get(position) : position;
    }

    /**
     * Moves to the track that follows in play order. At the end of a track ONE_TRACK stays on it;
     * past the last track only ALL_TRACKS wraps round.
     *
     * @return false when there is no following track and the index is unchanged
     */
    boolean next(AdvanceSource source) {
        if (items.isEmpty()) return false;
        // Only an automatic advance repeats the track; a manual next moves on even in ONE_TRACK.
        if (source == AdvanceSource.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 this gives position 0, the first track in play order. With [2,0,1] and current
        // item 0, position 1+1=2 selects item 1.
        int position = positionOf(currentIndex) + 1;
        // With 3 items, next from position 2 gives 3: OFF and ONE_TRACK stop there, while
        // ALL_TRACKS wraps to position 0.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** @return false when there is no earlier track and the index is unchanged */
    boolean previous() {
        if (items.isEmpty()) return false;
        // ONE_TRACK is ignored here. From -1 the position is -2, so only ALL_TRACKS moves, and it
        // moves to the last track.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            // For 3 items, wrapping lands on position 2.
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Builds a playlist from a screen's four parallel arrays: files, titles, descriptions and
     * track types. Built on a playlist manager's worker thread, it can be cancelled from another.
     */
    static class PlaylistExpander {
        /** The playlist's path, its asset folder and then its name. */
        String key;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String id;
        String title;
        String author;
        String description;
        String artwork;
        String category;

        /**
         * Filled by expand and copied into each built playlist, so a later expansion never changes
         * a playlist already built.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a thread calling isRunning, isPending or cancel sees changes made by
         * the expanding thread without locking.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        /**
         * Leaves id and title null, so build derives an empty folder unless key is set.
         */
        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // The arrays are parallel: titles, descriptions and types must be at least as long as
            // files.
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            // The cancel check runs before each item. A cancelled expansion keeps the items added
            // so far and still ends finished.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // An unknown type name makes valueOf throw IllegalArgumentException out of expand.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            running = false;
            finished = true;
            return this;
        }

        /**
         * The folder comes from the key ("folder/name"); without a key, as on a manager's
         * expansion, from the id, which is the screen's class name.
         */
        Playlist build() {
            String folder;
            if (key != null && key.contains("/")) {
                // For key "music/rock" the folder is "music"; only the last slash counts, so
                // "a/b/c" gives "a/b".
                folder = key.substring(0, key.lastIndexOf('/'));
            } else {
                // For id "com.example.MainActivity" the folder is "MainActivity"; an id without
                // dots is used whole.
                folder = id != null ? id.substring(id.lastIndexOf('.') + 1) : "";
            }
            // Each build gets a fresh list. The new playlist's current index is -1 and it has no
            // shuffled order yet.
            Playlist playlist = new Playlist(id, title, folder, new ArrayList<>(items));
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return running;
        }

        /** Created but not yet expanding. */
        boolean isPending() {
            // A cancel before expansion starts makes this false even though nothing was expanded.
            return !running && !finished && !cancelled;
        }
    }

    /**
     * Reads (open, then readPlaylist) or writes (save) a playlist as JSON in the app's private
     * files dir.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the read loop in open
         * and by readPlaylist.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved, in epoch milliseconds. */
        long timestamp;

        private final Playlist playlist;
        /**
         * Set by open and parsed by readPlaylist.
         */
        private JSONObject json;

        PlaylistLoader() {
            // A loader without a playlist can only read, since save writes the playlist's fields.
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A file that is not a playlist leaves the loader
         * failed rather than throwing.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void open(Context context, String filename) throws IOException {
            // Only a pending loader moves to LOADING; any other state, such as CANCELLED, is kept.
            if (state == LoaderState.PENDING) state = LoaderState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int read;
                // Checked after each read of up to 8 KB, so a cancel stops reading at the next
                // chunk.
                while ((read = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
                    bytes.write(buffer, 0, read);
                }
            }
            // A cancelled load leaves json and timestamp as they were before.
            if (state == LoaderState.CANCELLED) return;
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing or non-numeric timestamp also fails the load, because getLong throws
                // JSONException.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                // Nothing is thrown for bad content; callers check hasFailed.
                state = LoaderState.FAILED;
            }
        }

        /** Builds the playlist that open read. */
        Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and type are required, while title and description read as empty strings
                    // when missing.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
                    // save leaves null fields out, because JSONObject.put with null removes the
                    // key. The null default here turns them back into null.
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                // Shuffle and repeat modes are not stored, so a loaded playlist starts SEQUENTIAL
                // with repeat OFF.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null),
                        json.optString("folder", ""), items);
                loaded.author = json.optString("author", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.category = json.optString("category", null);
                // A cancel made during reading is kept rather than overwritten by FINISHED, though
                // the playlist is still returned.
                if (state != LoaderState.CANCELLED) state = LoaderState.FINISHED;
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist: " + e.getMessage(), e);
            }
        }

        /** Writes the whole playlist to a temporary file first and then renames it into place. */
        void save(Context context, String filename) throws IOException {
            // The state becomes SAVING whatever it was before, including FINISHED or CANCELLED.
            state = LoaderState.SAVING;
            try {
                JSONObject out = new JSONObject();
                // The saved timestamp is also kept on the loader, matching what open would read
                // back.
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("author", playlist.author);
                out.put("description", playlist.description);
                out.put("artwork", playlist.artwork);
                out.put("category", playlist.category);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // The temp file sits beside the target, so a crash mid-write leaves any earlier
                // file whole and the rename stays within the files directory.
                String temp = filename + ".tmp";
                try (OutputStream stream = context.openFileOutput(temp, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                File file = context.getFileStreamPath(filename);
                if (!context.getFileStreamPath(temp).renameTo(file)) throw new IOException("Cannot write " + file);
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wrapped so that callers handle a single exception type.
                throw new IOException(e);
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Not finished yet: waiting to start, or reading. */
        boolean isLoading() {
            // PENDING counts as loading, so a loader that has not been opened yet reports loading.
            return state == LoaderState.PENDING || state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }
}
