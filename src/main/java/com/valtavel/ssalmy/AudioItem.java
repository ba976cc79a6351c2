/*
 * Holds a track's display text, its uri and its Source. The Source decides how the uri is treated
 * and whether the track may be cached. Two items count as the same track when the source and a
 * non-empty uri match. Parcelling writes the fields and the source name in a fixed order, which
 * CREATOR reads back in that same order.
 */
package com.valtavel.ssalmy;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It travels in Intents and saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the audio comes from; a playlist's track type resource names it in lower case
     * ("asset", "remote", "live", "folder").
     */
    public enum Source {
        ASSET, REMOTE, LIVE_STREAM, FOLDER;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static Source fromType(String type) {
            // Matching is exact and case-sensitive: "remote" gives REMOTE, while "Remote", null or
            // any unknown text falls back to ASSET.
            if ("remote".equals(type)) return REMOTE;
            if ("live".equals(type)) return LIVE_STREAM;
            if ("folder".equals(type)) return FOLDER;
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String description;
    /** The asset file name under the playlist folder, or the URL of a remote file or stream. */
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String title, String description, String uri, Source source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    /**
     * Always returns the same instance, with empty text and source ASSET.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    boolean isRemote() {
        // Live streams count as remote too, since both play from a URL; only REMOTE is cacheable.
        return source == Source.REMOTE || source == Source.LIVE_STREAM;
    }

    /** Only remote files can be downloaded into the cache; a live stream never ends. */
    boolean isCacheable() {
        return source == Source.REMOTE;
    }

    boolean isSameTrack(AudioItem other) {
        // A null or empty uri never matches anything, not even the item itself, because the
        // emptiness check comes before equals.
        return other != null && source == other.source && !TextUtils.isEmpty(uri) && uri.equals(other.uri);
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        // The same reference, including both null, counts as the same item. A null first item with
        // a non-null second never does.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The source is written by name and read back with valueOf, so it is always written last
        // to match the read order.
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads take title, description
            // and uri in the order they were written. The source is set last, once its name is
            // read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
