/*
 * Holds one cache entry as mutable public fields and carries it between components as a Parcel.
 */
package com.valtavel.ssalmy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the download cache.
 */
public class CacheItem implements Parcelable {

    /** The state of an entry, from its download to its playback. */
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Starts as NONE, which is also what empty() gives.
     */
    public Status status = Status.NONE;
    /** The path of the downloaded file, empty when none was chosen. */
    public String filePath = "";
    public int priority;
    /** Set by setFinished: the download of the file completed. */
    public boolean finished;

    public CacheItem() {
    }

    /** @return a new item with no status and no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    protected CacheItem(Parcel in) {
        // Fields are read in the order writeToParcel writes them: the status by name, the file
        // path, the priority, then finished as 1 or 0. A status name unknown to this enum makes
        // valueOf throw.
        status = Status.valueOf(in.readString());
        filePath = in.readString();
        priority = in.readInt();
        finished = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status.name());
        dest.writeString(filePath);
        dest.writeInt(priority);
        dest.writeInt(finished ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            return new CacheItem(in);
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
