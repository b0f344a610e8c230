/*
 * Carries one track's uri, texts and type between screens and AudioService as a Parcelable. Track
 * identity is uri plus title, which AudioService uses so that PLAY_IF_PAUSED resumes only the
 * track it names. isDownloadable decides which tracks AudioListAdapter offers to download into the
 * cache.
 */
package com.mivorio.dev794332.app950522;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri of an asset track is relative to the playlist's folder; the
 * others are http URLs.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track, named as in the screens' track-type arrays. */
    public enum Type {
        /** A file bundled with the app, under the playlist's asset folder. */
        ASSET,
        /** A file on a web server. */
        URL,
        /** A live stream on a Shoutcast server. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * Every caller of empty() shares this instance, and its fields are not final, so changing them
     * changes the empty item everywhere.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    String title;
    String description;
    String uri;
    String artist;
    String album;
    String year;
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The one item that stands for no track. */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean hasUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file can be downloaded into the cache; the screens exclude live streams. */
    boolean isDownloadable() {
        return !isAsset() && hasUrl();
    }

    boolean isSameTrack(AudioItem other) {
        return isSameTrack(this, other);
    }

    /** Two items are the same track when both are null or they have the same uri and title. */
    static boolean isSameTrack(AudioItem first, AudioItem second) {
        if (first == second) return true;
        if (first == null || second == null) return false;
        // Type, description and tags are ignored: an ASSET and a URL item with equal uri and title
        // count as the same track.
        return equal(first.uri, second.uri) && equal(first.title, second.title);
    }

    private static boolean equal(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match createFromParcel exactly: uri, title, description,
        // type name, artist, album, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
