/*
 * Records live in an access-ordered LinkedHashMap, so every get or put moves a record to the
 * newest end and the oldest sits first. Each mutator changes a record and calls trim() while
 * holding the map's monitor. It calls deleteFiles() and the status listener only after releasing
 * it, so file deletion and callbacks never run under the lock. entry() creates records lazily, so
 * any setter on an unknown key adds a record with default values. writeTo iterates oldest first
 * and readFrom puts in file order, so recency survives a save and load.
 */
package com.mivorio.dev137436.app312524;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache records, keyed by episode URI: status, stored playback position, path of the
 * downloaded file in the cache directory and the downloaded flag. Holds at most `capacity`
 * records; the least recently used one is dropped beyond that and its file deleted (reported to
 * the DeleteListener). Status changes go to the statusListener. Written and read as a
 * DataOutputStream record list by AudioCacheSaver / AudioCacheLoader. Thread-safe.
 */
public class AudioCacheMap {
    /** Reports a file deleted (or not) because the record of the key was dropped. */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /** Shared empty placeholder; never written to. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The defaults mean nothing is known: an empty path is no file and a progress of -1 is no
     * stored position, which is also what getProgress returns for a missing key.
     */
    private static final class Entry {
        String path = "";
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        int progress = -1;
        boolean flag;

        Entry copy() {
            Entry entry = new Entry();
            entry.path = this.path;
            entry.status = this.status;
            entry.progress = this.progress;
            entry.flag = this.flag;
            return entry;
        }
    }

    private final int capacity;
    /**
     * The third argument true selects access order, so reads through get() count as use, while
     * containsKey and iteration over values() leave the order unchanged.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);
    volatile CacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The record for the key, created (and the oldest dropped beyond capacity) when missing. */
    private Entry entry(String key) {
        Entry entry = this.entries.get(key);
        if (entry == null) {
            entry = new Entry();
            this.entries.put(key, entry);
        }
        return entry;
    }

    /** Drops least recently used records beyond capacity; returns them for file deletion. */
    private List<Map.Entry<String, Entry>> trim() {
        List<Map.Entry<String, Entry>> dropped = new ArrayList<>();
        Iterator<Map.Entry<String, Entry>> it = this.entries.entrySet().iterator();
        // A capacity of 0 or less disables trimming, which is why EMPTY never drops anything.
        // Example: capacity 3 with records A, B, C, D from oldest to newest removes only A. The
        // iterator's remove keeps the loop valid while the map shrinks.
        while (this.capacity > 0 && this.entries.size() > this.capacity && it.hasNext()) {
            dropped.add(it.next());
            it.remove();
        }
        return dropped;
    }

    private void deleteFiles(List<Map.Entry<String, Entry>> dropped) {
        for (Map.Entry<String, Entry> e : dropped) {
            String path = e.getValue().path;
            // Only records whose file still exists lead to a delete attempt and a listener call;
            // records with no path or a missing file are dropped silently.
            if (path.length() > 0 && new File(path).exists()) {
                boolean success = new File(path).delete();
                DeleteListener listener = this.deleteListener;
                if (listener != null) {
                    listener.onDelete(e.getKey(), path, success);
                }
            }
        }
    }

    public synchronized int getProgress(String key) {
        Entry entry = this.entries.get(key);
        return entry != null ? entry.progress : -1;
    }

    public void setProgress(String key, int progress) {
        List<Map.Entry<String, Entry>> dropped;
        synchronized (this) {
            entry(key).progress = progress;
            // A new key can push the map over capacity, so even a progress update can evict
            // another episode's record and delete its file.
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        // These are two separate locked steps, so another thread can act between them; only the
        // second one can notify the status listener.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        boolean changed;
        List<Map.Entry<String, Entry>> dropped;
        synchronized (this) {
            Entry entry = entry(key);
            // The listener fires only when the value differs; setting the same status again is
            // silent, but it still refreshes the record's recency.
            changed = entry.status != status;
            entry.status = status;
            dropped = trim();
        }
        deleteFiles(dropped);
        CacheApi.StatusListener listener = this.statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        Entry entry = this.entries.get(key);
        return entry != null ? entry.status : CacheItem.CacheStatus.NONE;
    }

    /** A downloaded entry is present: flagged and with a path. */
    public synchronized boolean hasEntry(String key) {
        Entry entry = this.entries.get(key);
        return entry != null && entry.flag && entry.path.length() > 0;
    }

    /** Any record is present for the key. */
    public synchronized boolean contains(String key) {
        // containsKey is not an access, unlike hasEntry and the getters, so this check leaves the
        // eviction order untouched.
        return key != null && this.entries.containsKey(key);
    }

    /**
     * The file path recorded for a key, or for a file name (or path) that a record holds; "" when
     * neither is known.
     */
    public synchronized String getFilePath(String keyOrFileName) {
        Entry entry = this.entries.get(keyOrFileName);
        if (entry != null) {
            return entry.path;
        }
        if (keyOrFileName != null && keyOrFileName.length() > 0) {
            // The fallback is a linear scan matching either the full path or its last name
            // component, and the first match from the oldest end wins. For example, "ep.mp3" finds
            // a record whose path ends in "/audio/ep.mp3".
            for (Entry e : this.entries.values()) {
                if (e.path.length() > 0 && (e.path.equals(keyOrFileName)
                        || new File(e.path).getName().equals(keyOrFileName))) {
                    return e.path;
                }
            }
        }
        return "";
    }

    /** The name (without directory) of the key's file, "" when none. */
    public synchronized String getFileName(String key) {
        Entry entry = this.entries.get(key);
        return entry != null && entry.path.length() > 0 ? new File(entry.path).getName() : "";
    }

    /**
     * The app's external files "audio" folder, or the internal files "audio" folder when external
     * storage is not mounted.
     */
    public String getDirectory() {
        Context context = MivorioApplication.getAppContext();
        if (context == null) {
            return "";
        }
        File dir = StorageUtils.isMounted() ? context.getExternalFilesDir("audio") : null;
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio");
        }
        return dir.getAbsolutePath();
    }

    /**
     * A path in the cache directory named after the URL's last path segment; the key's own path
     * when it has one, and a numbered name when another record holds that name.
     */
    public synchronized String generatePath(String key) {
        Entry own = this.entries.get(key);
        if (own != null && own.path.length() > 0) {
            return own.path;
        }
        String name = Uri.parse(key).getLastPathSegment();
        // Anything other than letters, digits, dot, underscore and hyphen becomes an underscore,
        // so a segment "ep 1.mp3" becomes "ep_1.mp3".
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0 || name.startsWith(".")) {
            // An empty name, or one starting with a dot, gets a prefix built from the key's hash
            // in hex and keeps any suffix. For example, ".mp3" becomes "audio", then the hex
            // digits, then ".mp3".
            name = "audio" + Integer.toHexString(key.hashCode()) + name;
        }
        int dot = name.lastIndexOf('.');
        // The name splits at the last dot only when the dot is not the first character, so
        // numbered names keep the extension at the end. If "ep.mp3" is taken the result is
        // "ep-2.mp3", then "ep-3.mp3".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String directory = getDirectory();
        String path = new File(directory, name).getAbsolutePath();
        // A path counts as taken only when it equals a path held by one of this map's records.
        for (int i = 2; isPathTaken(path); i++) {
            path = new File(directory, base + "-" + i + extension).getAbsolutePath();
        }
        return path;
    }

    private boolean isPathTaken(String path) {
        for (Entry e : this.entries.values()) {
            if (e.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    public void setPath(String key, String path) {
        List<Map.Entry<String, Entry>> dropped;
        synchronized (this) {
            // Null is stored as "", so path is never null and the length checks elsewhere hold.
            entry(key).path = path != null ? path : "";
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    /** Sets or clears the downloaded flag (CacheItem.keepOffline). */
    public void setFlag(String key, boolean value) {
        List<Map.Entry<String, Entry>> dropped;
        synchronized (this) {
            entry(key).flag = value;
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    public synchronized CacheItem getItem(String key) {
        Entry entry = this.entries.get(key);
        if (entry == null) {
            return CacheItem.empty();
        }
        String fileName = entry.path.length() > 0 ? new File(entry.path).getName() : "";
        return new CacheItem(entry.flag, fileName, entry.status);
    }

    /** Adds the other map's records for keys this map does not hold; its own records stay. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        LinkedHashMap<String, Entry> copies = new LinkedHashMap<>();
        // The other map is copied under its own lock and then inserted under this one. The two
        // monitors are never held together, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        List<Map.Entry<String, Entry>> dropped;
        synchronized (this) {
            for (Map.Entry<String, Entry> e : copies.entrySet()) {
                if (!this.entries.containsKey(e.getKey())) {
                    // Added records go to the newest end in the other map's order, so when the
                    // merge overfills the map, trim drops this map's own oldest records first.
                    this.entries.put(e.getKey(), e.getValue());
                }
            }
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    /** Writes all records, least recently used first. */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        // The count comes first so readFrom knows how many records follow; each record is key,
        // path, status name, progress and flag, in that order.
        out.writeInt(this.entries.size());
        for (Map.Entry<String, Entry> e : this.entries.entrySet()) {
            Entry entry = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(entry.path);
            out.writeUTF(entry.status.name());
            out.writeInt(entry.progress);
            out.writeBoolean(entry.flag);
        }
    }

    /** Reads records written by writeTo. */
    public void readFrom(DataInputStream in) throws IOException {
        int count = in.readInt();
        List<Map.Entry<String, Entry>> dropped;
        synchronized (this) {
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                Entry entry = new Entry();
                entry.path = in.readUTF();
                // Status is stored by constant name and valueOf throws IllegalArgumentException
                // for an unknown name, so renaming a CacheStatus constant breaks reading files
                // written earlier.
                entry.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                entry.progress = in.readInt();
                entry.flag = in.readBoolean();
                // Records are put in file order, oldest first, which restores the saved recency; a
                // key already present is overwritten.
                this.entries.put(key, entry);
            }
            dropped = trim();
        }
        deleteFiles(dropped);
    }
}
