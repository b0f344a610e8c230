/*
 * Keeps per-track download state in insertion order, writes it in a fixed DataOutputStream layout
 * and reads it back. Callers get copies through getItem and strings from the other getters, so no
 * live CacheItem leaves the map. Status changes go to the status listener and deletions made
 * during mergeFrom go to the delete listener, both called without the map's lock held.
 * getCacheDirectory and getTempPath decide where each download's file lives.
 */
package com.mivorio.dev794332.app950522;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's items by key (a track's uri). Used from the main thread and from the cache
 * services' worker threads, so every access is synchronized.
 */
class AudioCacheMap {

    interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** Stands for no real map. */
    static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

    /**
     * Neither listener field is guarded by the lock; each use reads it once into a local, so a
     * concurrent change cannot null it between the check and the call.
     */
    DeleteListener deleteListener;
    StatusListener statusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The item of the key, created when the key is not tracked yet. */
    private CacheItem item(String key) {
        // Not synchronized itself: callers hold the map's lock, except readFrom, which fills a map
        // no other thread has seen yet.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener is called after the lock is released, so other threads can use the map
        // while it runs.
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.path.length() > 0;
    }

    /** The path of a key, or of the item whose cached file has this name; "" when unknown. */
    synchronized String getCachedPath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        if (item != null) return item.path;
        // Falls back to a linear scan by file name, so a bare "<hash>_x.mp3" finds the item whose
        // path ends in that name; the first match in insertion order wins.
        for (CacheItem other : items.values()) {
            if (other.fileName.equals(keyOrFileName)) return other.path;
        }
        return "";
    }

    /** A copy of the key's item, or CacheItem.empty() when the key is not tracked. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** The folder downloads go to: the app's music folder on external storage, if there is one. */
    String getCacheDirectory() {
        Context context = MivorioApplication.getContext();
        // getExternalFilesDir returns null when external storage is unavailable; the fallback is a
        // Music folder under the internal files directory.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return (dir != null ? dir : new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC)).getPath();
    }

    /** Where the key's download goes; the uri's hash keeps equal file names of two uris apart. */
    String getTempPath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getCacheDirectory(), name).getPath();
    }

    /**
     * Takes in the other map's items; the other map's state is the newer one, unless only this
     * map knows the track as downloaded. Where both hold the track downloaded at different paths,
     * this map's copy is deleted and reported to the delete listener.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        // The other map is copied under its own lock before this map's lock is taken, so the two
        // locks are never held together and two maps merging into each other cannot deadlock.
        synchronized (other) {
            theirs = new LinkedHashMap<>();
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                theirs.put(entry.getKey(), entry.getValue().copy());
            }
        }
        List<String[]> duplicates = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem item = entry.getValue();
                // A download this map holds wins over an item that lacks it. Otherwise their item
                // replaces this one: an existing key keeps its place in the LinkedHashMap, and a
                // new key is appended.
                if (mine != null && mine.downloaded && !item.downloaded) continue;
                if (mine != null && mine.downloaded && !mine.path.equals(item.path)) {
                    duplicates.add(new String[] { entry.getKey(), mine.path });
                }
                items.put(entry.getKey(), item);
            }
        }
        // Deletion and reporting happen after the lock is released, so file I/O and the listener
        // run without blocking the map.
        for (String[] duplicate : duplicates) {
            boolean deleted = new File(duplicate[1]).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) listener.onDeleteResult(duplicate[0], duplicate[1], deleted);
        }
    }

    /** Writes every item: key, status, downloaded flag, path and progress. */
    synchronized void writeTo(OutputStream stream) throws IOException {
        // Layout: an int count, then for each item a UTF key, UTF status name, boolean downloaded,
        // UTF path and int progress; readFrom must read them in this order. The stream is flushed
        // but not closed, since the caller owns it.
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /** Reads what writeTo wrote. A download that was running is queued again. */
    static AudioCacheMap readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = map.item(key);
            try {
                // An unknown status name means these bytes are not this layout; it becomes
                // IOException, so the loader reports ERROR.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Not a cache file", e);
            }
            // No download is running right after a load, so a saved DOWNLOADING becomes QUEUED.
            if (item.status == CacheItem.Status.DOWNLOADING) item.status = CacheItem.Status.QUEUED;
            item.downloaded = in.readBoolean();
            // setPath also derives fileName, which getCachedPath's name lookup needs.
            map.setPath(key, in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }
}
