/*
 * Holds the ordered tracks and decides which one plays next. The current index and the play order
 * are kept apart. In SHUFFLE mode a permuted index array, rebuilt when the track count changes,
 * sets the order, and advance and previous step through it while honouring the repeat mode.
 * Builder turns resource arrays into AudioItems, optionally opening folder entries into the audio
 * files of an assets folder, and can be cancelled from another thread. Storage round-trips a
 * playlist through a private JSON file and keeps a state field that callers poll.
 */
package com.valtavel.ssalmy;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, a play order and the shuffle and repeat modes. A screen
 * builds it from its four track resource arrays; the playlist managers expand, save and load it.
 */
public class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum LoadMode { AUTOMATIC }

    /** MANUAL is a press of next or previous; COMPLETED is the end of the current track. */
    enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Checked against the lower-cased suffix from the last dot, so "Hymn.MP3" qualifies but
     * "notes.txt" does not.
     */
    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".wav", ".ogg", ".m4a", ".aac", ".flac", ".mid"};

    /**
     * Shared by all playlists and created lazily by init(), which shuffle() calls first.
     */
    private static Random random;

    public String id;
    public String title;
    public String description;
    public String author;
    public String artworkUrl;
    public String options;
    /** The assets folder the asset tracks live in: the part of the id before its first '/'. */
    public String folder;
    public String ownerName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; every setter leaves it either -1 or a valid index.
     */
    private int currentIndex = -1;
    /** The shuffled play order: the item indexes, the current one first when it was shuffled. */
    private int[] order;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // Example: id "hymns/evening" gives folder "hymns", while an id with no slash, or one
        // starting with a slash, gives "".
        this.folder = Builder.folderOf(id);
    }

    /** Makes sure the shared random source for shuffling exists. */
    static void init() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when one of the track types is an expandable folder entry with a file name. */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Stops at the shorter array, so a type with no matching file entry is never considered.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.FOLDER && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    void setCurrentIndex(int index) {
        // An index outside the list, such as 5 in a three-track list, clears the selection to -1
        // instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Equality is decided by AudioItem.isSameItem, and the first match wins when a track
            // appears twice.
            if (AudioItem.isSameItem(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        // A null uri fails the loop condition at once, giving -1.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** A row can be played when it holds a track rather than an unexpanded folder entry. */
    boolean isSelectable(int index) {
        AudioItem item = getItem(index);
        // Unexpanded folder entries keep the source FOLDER, so they are listed but never play.
        return item != null && item.source != AudioItem.Source.FOLDER;
    }

    /** The same playlist, perhaps another copy of it: the ids match. */
    boolean isSameAs(Playlist other) {
        // TextUtils.equals treats two null ids as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same object. */
    boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Compared position by position, so the same tracks in another order count as
            // different.
            if (!AudioItem.isSameItem(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order that starts with the current track, so it keeps playing. */
    void shuffle() {
        init();
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Fisher-Yates: each position i, from the end, swaps with a random j in 0..i, so every
        // permutation is equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // Moves the current track to the front by a swap. With current 1 and order [2,0,1], the
        // match at i=2 gives [1,0,2]. With no current track (-1) nothing matches and the shuffled
        // order stays as it is.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /** The play order in force: the shuffled order in SHUFFLE mode, the list order otherwise. */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // An order that is missing, or that was made for a different track count, is rebuilt,
            // which also re-randomises it.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // The sequential order is built afresh on each call, so it always matches the current
        // size.
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * Moves to the next track of the play order. At the end of a track ONE_TRACK keeps the same
     * one; past the last track ALL_TRACKS wraps to the first and OFF stops, returning false.
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only the natural end of a track repeats it; a MANUAL press still moves on in ONE_TRACK
        // mode.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] sequence = playOrder();
        // positionOf gives -1 when there is no current track, so the step lands on position 0, the
        // start of the order.
        int position = positionOf(sequence, currentIndex) + 1;
        // Example with three tracks in list order and current 2: position 3 is past the end, so
        // OFF and ONE_TRACK return false and leave the index at 2, while ALL_TRACKS goes to 0.
        if (position >= sequence.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = sequence[position];
        return true;
    }

    /** Moves to the track before the current one in the play order; ALL_TRACKS wraps to the last. */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] sequence = playOrder();
        int position = positionOf(sequence, currentIndex) - 1;
        if (position < 0) {
            // At the first track only ALL_TRACKS wraps; with no current track (-1), the last track
            // is chosen in any mode.
            if (repeatMode != RepeatMode.ALL_TRACKS && isValidIndex(currentIndex)) {
                return false;
            }
            position = sequence.length - 1;
        }
        currentIndex = sequence[position];
        return true;
    }

    /**
     * Linear search that returns -1 when the index is absent from the order.
     */
    private static int positionOf(int[] sequence, int index) {
        for (int i = 0; i < sequence.length; i++) {
            if (sequence[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from a screen's track arrays, or, for the managers, expands a template's
     * folder entries into their tracks. Only expand() runs long; cancel() stops it.
     */
    static class Builder {

        enum BuilderState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so that a cancel() from another thread is seen by the add loop, which checks it
         * before every entry.
         */
        private volatile BuilderState state = BuilderState.PENDING;
        private final Context context;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public String cacheKey;
        public String title;
        public String description;
        public String author;
        public String artworkUrl;
        public String options;
        public String ownerName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        Builder(Context context) {
            this.context = context;
        }

        /** For expansion, where no Context is at hand: the application's is used. */
        Builder(String id, String title) {
            // cacheKey becomes the built playlist's id, and its folder part roots the asset
            // lookups in addFolder.
            this(AndromoApplication.getAppContext());
            this.cacheKey = id;
            this.title = title;
        }

        /** Adds one track for each entry of the four arrays, folder entries as they are. */
        Builder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return add(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes), false);
        }

        /** Adds the tracks of the four arrays, each folder entry replaced by the files it holds. */
        Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a PENDING builder becomes RUNNING, so an earlier cancel() is not undone.
            if (state == BuilderState.PENDING) {
                state = BuilderState.RUNNING;
            }
            return add(files, titles, descriptions, types, true);
        }

        private Builder add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            // Once cancelled, the remaining entries are skipped and the items already added stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Source source = AudioItem.Source.fromType(i < types.length ? types[i] : null);
                // Short parallel arrays are tolerated: a missing title falls back to the file
                // name, and a missing description to an empty string.
                String title = i < titles.length ? titles[i] : files[i];
                String description = i < descriptions.length ? descriptions[i] : "";
                if (expand && source == AudioItem.Source.FOLDER) {
                    // The entry is replaced by the folder's files, which all share its
                    // description; the entry's own title is dropped.
                    addFolder(files[i], description);
                } else {
                    items.add(new AudioItem(title, description, files[i], source));
                }
            }
            return this;
        }

        /** Lists the audio files of an assets folder in name order, one track each. */
        private void addFolder(String name, String description) {
            try {
                // Example: cacheKey "hymns/evening" and entry "morning" list the assets folder
                // "hymns/morning".
                String[] names = context.getAssets().list(folderOf(cacheKey) + "/" + name);
                // Natural String order is case-sensitive, so "Track10" sorts before "Track2" and
                // capitals sort before lower case.
                Arrays.sort(names);
                for (String file : names) {
                    int dot = file.lastIndexOf('.');
                    // dot > 0 skips names with no dot and names whose only dot is the first
                    // character.
                    if (dot > 0 && Arrays.asList(AUDIO_EXTENSIONS).contains(file.substring(dot).toLowerCase())) {
                        // Example: "Morning_Hymn.mp3" becomes the title "Morning Hymn" and the uri
                        // "morning/Morning_Hymn.mp3", relative to the playlist folder.
                        String title = file.substring(0, dot).replace('_', ' ');
                        items.add(new AudioItem(title, description, name + "/" + file, AudioItem.Source.ASSET));
                    }
                }
            } catch (IOException e) {
                // A folder that cannot be listed adds no tracks, and building goes on with the
                // other entries.
                e.printStackTrace();
            }
        }

        private static String folderOf(String id) {
            int slash = id != null ? id.indexOf('/') : -1;
            return slash > 0 ? id.substring(0, slash) : "";
        }

        Playlist build() {
            // The list is copied, so later add or expand calls do not change a playlist already
            // built.
            Playlist playlist = new Playlist(cacheKey, new ArrayList<AudioItem>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artworkUrl = artworkUrl;
            playlist.options = options;
            playlist.ownerName = ownerName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A cancelled builder still returns what it gathered and stays CANCELLED for callers
            // to check.
            if (state != BuilderState.CANCELLED) {
                state = BuilderState.DONE;
            }
            return playlist;
        }

        void cancel() {
            state = BuilderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        boolean isRunning() {
            return state == BuilderState.RUNNING;
        }

        boolean isPending() {
            return state == BuilderState.PENDING;
        }
    }

    /**
     * Writes a playlist and its save time as JSON to the app's private files and reads it back. A
     * missing file throws FileNotFoundException from load.
     */
    static class Storage {

        enum StorageState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Written by the thread running load or save and read by whoever polls the is* methods.
         * Setting CANCELLED from outside ends a load's read loop early.
         */
        volatile StorageState state = StorageState.PENDING;
        /**
         * Filled only by load, from the file's savedAt value.
         */
        long savedAtMillis;
        private Playlist playlist;
        private JSONObject json;

        Storage() {
        }

        Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        void load(Context context, String filename) throws IOException {
            state = StorageState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The state is checked after each read, so once cancelled no further chunk is
                // kept.
                for (int n; (n = in.read(buffer)) != -1 && state != StorageState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                json = new JSONObject(bytes.toString("UTF-8"));
                savedAtMillis = json.getLong("savedAt");
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StorageState.FAILED;
                throw e;
            }
            if (state != StorageState.CANCELLED) {
                state = StorageState.DONE;
            }
        }

        /** The playlist read by load, or null when nothing was read. */
        Playlist createPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // A missing title, description or uri reads as an empty string, while a
                    // missing artist, album or year stays null.
                    AudioItem item = new AudioItem(t.optString("title"), t.optString("description"), t.optString("uri"),
                            AudioItem.Source.valueOf(t.getString("source")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(json.getString("id"), items);
                // Fields saved as null were never written, since org.json drops a key put with a
                // null value; optString with a null fallback turns them back into null.
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.artworkUrl = json.optString("artworkUrl", null);
                p.options = json.optString("options", null);
                p.ownerName = json.optString("ownerName", null);
                // Required: a missing or unknown mode makes the whole read fail with null.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Checked against the restored items, so an index beyond them becomes -1.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = StorageState.FAILED;
                return null;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = StorageState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("source", item.source.name()));
                }
                // savedAt is the moment of writing, in milliseconds since the epoch.
                JSONObject out = new JSONObject().put("savedAt", System.currentTimeMillis()).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("artworkUrl", playlist.artworkUrl)
                        .put("options", playlist.options).put("ownerName", playlist.ownerName)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                stream.write(out.toString().getBytes("UTF-8"));
                stream.close();
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException(e);
            }
            if (state != StorageState.CANCELLED) {
                state = StorageState.DONE;
            }
        }

        boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        boolean isRunning() {
            return state == StorageState.RUNNING;
        }

        boolean isPending() {
            return state == StorageState.PENDING;
        }

        boolean hasFailed() {
            return state == StorageState.FAILED;
        }
    }
}
