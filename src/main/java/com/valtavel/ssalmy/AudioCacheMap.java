/*
 * Keeps one CacheItem per source URI and answers the CacheHandle calls from that map. The getters
 * never add entries, while every setter goes through obtainItem and so creates the entry on first
 * use. Status changes are pushed to a single listener. The entries are written two ways, as a
 * Parcel for Intents and as JSON for the private file, and each reader must follow its writer's
 * order and keys exactly.
 */
package com.valtavel.ssalmy;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache: a map from source URI to {@link CacheItem}. The downloaded files live in
 * the "audio_cache" directory of the app's own storage. It travels in Intents as a Parcelable
 * and is stored by {@link AudioCacheSaver} as JSON (see {@link #toJson()}).
 */
public class AudioCacheMap implements CacheHandle, Parcelable {

    /** The shared empty map; AudioCacheService replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the source URI string. A null key can be stored through the setters; it survives a
     * Parcel but is skipped in JSON.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /** Told of status changes; not part of the stored or parcelled data. */
    private CacheHandle.Listener listener;

    public AudioCacheMap() {
    }

    @Override
    public CacheItem getItem(final String fromUri) {
        // A missing URI gives CacheItem.empty() rather than null, and nothing is stored, so
        // callers can read fields without a null check.
        final CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(final String fromUri) {
        // True for any stored entry, whatever its status or file state, unlike isCached.
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        // All of these must hold: the item is finished, its path is non-empty and the file exists
        // on disk right now. A finished item whose file was deleted counts as not cached.
        return item != null && item.finished && item.filePath != null && item.filePath.length() > 0
            && new File(item.filePath).exists();
    }

    @Override
    public CacheItem.Status getStatus(final String fromUri) {
        return getItem(fromUri).status;
    }

    /** Sets the status and tells the listener when it differs from the previous one. */
    @Override
    public void setStatus(final String fromUri, final CacheItem.Status status) {
        // An unknown URI gets a new entry here. The listener is told only when the new status
        // differs from the item's previous one, and at most once per call.
        final CacheItem item = obtainItem(fromUri);
        final CacheItem.Status previous = item.status;
        item.status = status;
        if(previous != status && listener != null)
            listener.onStatusChanged(fromUri, status);
    }

    @Override
    public void setPriority(final String fromUri, final int priority) {
        obtainItem(fromUri).priority = priority;
    }

    @Override
    public void setPriorityAndStatus(final String fromUri, final int priority, final CacheItem.Status status) {
        // The priority is stored first and the status goes through setStatus, so a listener
        // notified of the change already sees the new priority.
        obtainItem(fromUri).priority = priority;
        setStatus(fromUri, status);
    }

    @Override
    public String getFilePath(final String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public void setFilePath(final String fromUri, final String path) {
        obtainItem(fromUri).filePath = path;
    }

    @Override
    public String getDirectory() {
        // Without an application context the directory is "", and generateFilePath then builds its
        // path from an empty directory.
        final Context context = AndromoApplication.getAppContext();
        if(context == null)
            return "";
        // External app storage is preferred. getExternalFilesDir returns null when that storage is
        // unavailable, and internal storage is used instead.
        File base = context.getExternalFilesDir(null);
        if(base == null)
            base = context.getFilesDir();
        // The directory is only named here, not created, so the caller must create it before
        // writing a file into it.
        return new File(base, "audio_cache").getAbsolutePath();
    }

    @Override
    public void setFinished(final String fromUri, final boolean isFinished) {
        obtainItem(fromUri).finished = isFinished;
    }

    @Override
    public String getFileName(final String fromUri) {
        final String path = getFilePath(fromUri);
        // A stored non-empty path gives its last component. Otherwise the name is the one
        // generateFilePath would use for this URI.
        if(path != null && path.length() > 0)
            return new File(path).getName();
        return uriFileName(fromUri);
    }

    @Override
    public String generateFilePath(final String fromUri) {
        // Only builds the path from the directory and the URI's file name; nothing is stored and
        // no file is created.
        return new File(getDirectory(), uriFileName(fromUri)).getAbsolutePath();
    }

    @Override
    public void setListener(final CacheHandle.Listener listener) {
        // One listener at a time: a new one replaces the old, and null stops notifications.
        this.listener = listener;
    }

    /** @return the last path segment of the URI, or a name made from its hash when it has none. */
    private static String uriFileName(final String fromUri) {
        // Example: a URI whose path ends in /music/track.mp3 gives track.mp3. A URI with no path
        // segment, or a null URI, falls back to the hex hash code of its text; for null that is
        // the text "null".
        final String segment = fromUri == null ? null : Uri.parse(fromUri).getLastPathSegment();
        if(segment == null || segment.length() == 0)
            return Integer.toHexString(String.valueOf(fromUri).hashCode());
        return segment;
    }

    /** @return the item for the URI, created and stored when missing. */
    private CacheItem obtainItem(final String fromUri) {
        // Shared by every setter, so a setter called for a new URI both creates the entry and sets
        // its field.
        CacheItem item = items.get(fromUri);
        if(item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * The stored form: one JSON object whose keys are the URIs and whose values hold the item's
     * "status" (its name), "filePath", "priority" and "deleteWhenDone".
     */
    final String toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if(entry.getKey() == null)
                continue; // JSON names cannot be null
            final CacheItem item = entry.getValue();
            final JSONObject value = new JSONObject();
            // The status is saved by name and read back with valueOf, so renaming a status
            // constant makes files saved earlier fail to load.
            value.put("status", item.status.name());
            // JSONObject.put with a null value removes the key, so a null path is left out and
            // fromJson reads it back as "".
            value.put("filePath", item.filePath);
            value.put("priority", item.priority);
            // The finished flag is written under the key deleteWhenDone, and fromJson reads it
            // from the same key into finished.
            value.put("deleteWhenDone", item.finished);
            json.put(entry.getKey(), value);
        }
        return json.toString();
    }

    /** Reads the form written by {@link #toJson()}; a malformed text throws. */
    static AudioCacheMap fromJson(final String text) throws JSONException {
        final AudioCacheMap map = new AudioCacheMap();
        // Throws JSONException when the text is not a single JSON object; each value must itself
        // be an object, or getJSONObject throws.
        final JSONObject json = new JSONObject(text);
        final Iterator<String> keys = json.keys();
        while(keys.hasNext()) {
            final String uri = keys.next();
            final JSONObject value = json.getJSONObject(uri);
            final CacheItem item = new CacheItem();
            // an unknown name throws IllegalArgumentException
            item.status = CacheItem.Status.valueOf(value.getString("status"));
            // Only status is required: a missing filePath, priority or deleteWhenDone falls back
            // to "", 0 and false.
            item.filePath = value.optString("filePath", "");
            item.priority = value.optInt("priority");
            item.finished = value.optBoolean("deleteWhenDone");
            // Entries go straight into items without setStatus, so no listener is told; a new map
            // has none anyway.
            map.items.put(uri, item);
        }
        return map;
    }

    /**
     * Reads exactly what writeToParcel wrote: the count, then each URI followed by that item's own
     * parcel data. The listener is not restored.
     */
    protected AudioCacheMap(Parcel in) {
        final int size = in.readInt();
        // Example: a map with two entries is read as the count 2, then URI 1, item 1, URI 2, item
        // 2.
        for(int i = 0; i < size; i++) {
            final String uri = in.readString();
            items.put(uri, CacheItem.CREATOR.createFromParcel(in));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so the reader knows how many URI and item pairs follow.
        dest.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            dest.writeString(entry.getKey());
            // The item writes itself right after its key, and the parcel constructor reads it back
            // with CacheItem.CREATOR in the same place.
            entry.getValue().writeToParcel(dest, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires a public static field with this exact name to rebuild the map from a
     * Parcel.
     */
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
