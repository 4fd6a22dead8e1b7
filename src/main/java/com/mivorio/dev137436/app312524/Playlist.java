/*
 * Holds a playlist's data, its current position and the rules for stepping through it.
 * PlaylistBuilder gathers items, possibly while another thread cancels it, and copies them into a
 * new Playlist. PlaylistStore turns every field into a JSONObject and back, and the
 * Playlist(store, context) constructor rebuilds a list from what was read. currentIndex is -1 when
 * no item is current. advance and previous apply the repeat and order modes to it. A single Random
 * shared by all playlists serves shuffle.
 */
package com.mivorio.dev137436.app312524;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index, a repeat mode and a playback order. Its
 * identity is its id, taken from the storage path it was built with (for example
 * "Podcast7025/podcast_playlist_0"), so a reloaded or re-expanded list isSameAs the old one even
 * when its items differ. PlaylistBuilder makes one, PlaylistStore saves it to and reads it from a
 * JSON file in the app's files directory.
 */
public class Playlist {
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaybackMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum SourceType {
        MANUAL
    }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track has ended. */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Created lazily under the class lock by ensureInitialized and shared by every playlist.
     */
    private static Random random;

    public String id;
    public String name;
    public String title;
    public String path;
    /** Asset folder of "asset" items. */
    public String folder;
    public PlaybackMode order = PlaybackMode.SEQUENTIAL;
    public SourceType sourceType = SourceType.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Class name of the activity that shows one item. */
    public String itemClassName;
    /** Class name of the activity that built the list ("" when unknown: matches any). */
    public String activityClassHint = "";
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    public List<AudioItem> items = new ArrayList<>();
    /** The state of the player while it plays this list, kept by AudioService. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Idle;
    /**
     * setCurrentIndex stores only -1 or an index that is valid for the items at that moment.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist a store has read. */
    public Playlist(PlaylistStore store, Context context) {
        JSONObject json = store.data;
        // A missing key gives null. A null field is written by JSONObject.put as no key at all, so
        // nulls survive a save and reload.
        this.id = json.optString("id", null);
        this.name = json.optString("name", null);
        this.title = json.optString("title", null);
        this.path = json.optString("path", null);
        this.folder = json.optString("folder", null);
        // An unknown name throws IllegalArgumentException, so a file holding a name that is no
        // longer a constant cannot be read.
        this.order = PlaybackMode.valueOf(json.optString("order", PlaybackMode.SEQUENTIAL.name()));
        this.sourceType = SourceType.valueOf(json.optString("sourceType", SourceType.MANUAL.name()));
        this.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        this.itemClassName = json.optString("itemClassName", null);
        // Falls back to "", the same default a new list has.
        this.activityClassHint = json.optString("activityClassHint", "");
        this.description = json.optString("description", null);
        this.imageUrl = json.optString("imageUrl", null);
        this.author = json.optString("author", null);
        this.category = json.optString("category", null);
        JSONArray array = json.optJSONArray("items");
        // A missing "items" array gives an empty list; entries that are not objects are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                this.items.add(AudioItem.fromJson(item));
            }
        }
        // Set only after the items are read, so the index is checked against them; a saved 5 with
        // three items read becomes -1.
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /** Prepares the shared state used by shuffle; safe to call any number of times. */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when the app's resources hold a non-empty track list to expand a playlist from. */
    public static boolean isExpandable(Context context) {
        // Only the file array is checked; titles and other arrays may be shorter.
        return context.getResources().getStringArray(R.array.Podcast7025_track_files).length > 0;
    }

    public int size() {
        return this.items.size();
    }

    public boolean isSameAs(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && this.id != null && this.id.equals(other.id);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /** An invalid index makes no item current. */
    public void setCurrentIndex(int index) {
        this.currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(int index) {
        // The -1 guard makes isCurrent(-1) false even when nothing is current.
        return index != -1 && index == this.currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(String uri) {
        for (int i = 0; uri != null && i < this.items.size(); i++) {
            if (uri.equals(this.items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track and returns whether one is current. An automatic advance in ONE_TRACK
     * keeps the track; past the last track ALL_TRACKS wraps to the first, otherwise the index stays
     * and false is returned. SHUFFLE picks another track at random.
     */
    public boolean advance(AdvanceType type) {
        int size = this.items.size();
        if (size == 0) {
            return false;
        }
        // Only an automatic advance repeats the track; a manual one in ONE_TRACK moves on as
        // normal.
        if (type == AdvanceType.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK && isValidIndex(this.currentIndex)) {
            return true;
        }
        // Shuffle ignores repeatMode and never returns false; with a single track it falls through
        // to the sequential rules.
        if (this.order == PlaybackMode.SHUFFLE && size > 1) {
            ensureInitialized();
            int next = random.nextInt(size - 1);
            // The pick skips the current track. With size 4 and index 1, nextInt(3) gives 0, 1 or
            // 2, which map to 0, 2 or 3. With index -1 the result is always 1 to size-1.
            this.currentIndex = next >= this.currentIndex ? next + 1 : next;
            return true;
        }
        // Example: with size 3, index 1 moves to 2. At index 2 it moves to 0 under ALL_TRACKS;
        // otherwise it stays at 2 and returns false.
        if (this.currentIndex + 1 < size) {
            this.currentIndex++;
            return true;
        }
        if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            this.currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the previous track; before the first, ALL_TRACKS wraps to the last. */
    public boolean previous() {
        int size = this.items.size();
        if (size == 0) {
            return false;
        }
        if (this.currentIndex > 0) {
            this.currentIndex--;
            return true;
        }
        if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            this.currentIndex = size - 1;
            return true;
        }
        // Always succeeds on a non-empty list. At the first track, or with none current, it lands
        // on 0 unless ALL_TRACKS wraps to the end.
        this.currentIndex = 0;
        return true;
    }

    /** Builds a Playlist; addTracks fills it from the parallel resource arrays. */
    public static class PlaylistBuilder {
        public enum PlaylistBuilderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Volatile, so a cancel() from another thread is seen by the loop in addTracks.
         */
        public volatile PlaylistBuilderState state = PlaylistBuilderState.PENDING;
        public String id;
        public String title;
        public String storagePath;
        public SourceType sourceType = SourceType.MANUAL;
        public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
        public RepeatMode initialRepeatMode = RepeatMode.OFF;
        public String itemClassName;
        public String activityClassHint = "";
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            withContext(context);
        }

        /** For a list with a known identity (the id of an earlier build). */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Records the building activity as the list's activityClassHint. */
        public PlaylistBuilder withContext(Context context) {
            if (context != null) {
                this.activityClassHint = context.getClass().getName();
            }
            return this;
        }

        /** Adds one item per file; a missing title, description or type is left empty. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING; a cancelled builder stays cancelled.
            if (this.state == PlaylistBuilderState.PENDING) {
                this.state = PlaylistBuilderState.RUNNING;
            }
            // Cancellation is checked before each file, so a cancelled build keeps the items added
            // so far.
            for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
                // Arrays shorter than files give null for the remaining items; for example, two
                // titles for three files leave the third title null.
                this.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // Either id or storagePath is enough. The name is the path's last segment, so
            // "Podcast7025/podcast_playlist_0" gives "podcast_playlist_0".
            playlist.id = this.id != null ? this.id : this.storagePath;
            playlist.path = this.storagePath != null ? this.storagePath : this.id;
            playlist.name = playlist.path != null ? new File(playlist.path).getName() : null;
            playlist.title = this.title;
            playlist.sourceType = this.sourceType;
            playlist.order = this.playbackMode;
            playlist.repeatMode = this.initialRepeatMode;
            playlist.itemClassName = this.itemClassName;
            playlist.activityClassHint = this.activityClassHint;
            playlist.description = this.description;
            playlist.imageUrl = this.imageUrl;
            playlist.author = this.author;
            playlist.category = this.category;
            // The items are copied into the playlist's own list, so later addTracks calls do not
            // change a built playlist.
            playlist.items.addAll(this.items);
            // A cancelled builder still returns a playlist; callers must check isCancelled to
            // discard it.
            if (!isCancelled()) {
                this.state = PlaylistBuilderState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            this.state = PlaylistBuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == PlaylistBuilderState.CANCELLED;
        }
    }

    /** Reads and writes a playlist as JSON in the app's files directory. */
    public static class PlaylistStore {
        public enum PlaylistStoreState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * Volatile, so a CANCELLED set from another thread stops the read loop.
         */
        public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        /** Last-modified time in ms of the file read. */
        public long timestamp;
        /**
         * Null until read() succeeds or the Playlist constructor fills it, and null again after a
         * JSONException there.
         */
        JSONObject data;

        public PlaylistStore() {
        }

        /**
         * Any JSONException leaves data null and the state FAILED, so write() then throws.
         */
        public PlaylistStore(Playlist playlist) {
            try {
                this.data = new JSONObject();
                this.data.put("id", playlist.id);
                this.data.put("name", playlist.name);
                this.data.put("title", playlist.title);
                this.data.put("path", playlist.path);
                this.data.put("folder", playlist.folder);
                // A null enum is written as null, which removes the key, so reading falls back to
                // the default constant.
                this.data.put("order", playlist.order != null ? playlist.order.name() : null);
                this.data.put("sourceType", playlist.sourceType != null ? playlist.sourceType.name() : null);
                this.data.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
                this.data.put("itemClassName", playlist.itemClassName);
                this.data.put("activityClassHint", playlist.activityClassHint);
                this.data.put("description", playlist.description);
                this.data.put("imageUrl", playlist.imageUrl);
                this.data.put("author", playlist.author);
                this.data.put("category", playlist.category);
                this.data.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(item.toJson());
                }
                this.data.put("items", array);
            } catch (JSONException e) {
                this.data = null;
                this.state = PlaylistStoreState.FAILED;
            }
        }

        public boolean isCancelled() {
            return this.state == PlaylistStoreState.CANCELLED;
        }

        /** Throws FileNotFoundException when the file is missing, IOException when unreadable. */
        public void read(Context context, String filename) throws IOException {
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            // Runs only after the existence check, so a missing file leaves the state unchanged.
            start();
            // The time is taken before the contents are read.
            this.timestamp = file.lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                // Cancellation is checked after every 8 KB chunk; reading ends at end of stream.
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled read returns normally with data unchanged, so callers must check
                // isCancelled rather than rely on an exception.
                if (isCancelled()) {
                    return;
                }
                this.data = new JSONObject(bytes.toString("UTF-8"));
                finish();
            } catch (JSONException | IOException e) {
                fail();
                // A JSONException is wrapped with the filename as its message, so callers only
                // need to catch IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(filename, e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            if (this.data == null) {
                // A store with no data throws before its state changes.
                throw new IOException("nothing to write");
            }
            start();
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(this.data.toString().getBytes("UTF-8"));
                finish();
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /**
         * These transitions never overwrite a CANCELLED state set from outside.
         */
        private synchronized void start() {
            if (this.state != PlaylistStoreState.CANCELLED) {
                this.state = PlaylistStoreState.RUNNING;
            }
        }

        private synchronized void finish() {
            if (this.state != PlaylistStoreState.CANCELLED) {
                this.state = PlaylistStoreState.DONE;
            }
        }

        private synchronized void fail() {
            if (this.state != PlaylistStoreState.CANCELLED) {
                this.state = PlaylistStoreState.FAILED;
            }
        }
    }
}
