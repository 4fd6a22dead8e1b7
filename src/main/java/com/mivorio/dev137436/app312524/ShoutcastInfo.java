/*
 * An immutable value holding a Shoutcast stream's listener counts, bitrate and current song, with
 * one shared all-zero instance that callers test by identity to mean that no data was obtained.
 */
package com.mivorio.dev137436.app312524;

/**
 * The figures a Shoutcast server reports for a live stream on its /7.html status page. The shared
 * {@link #empty()} instance stands for "no figures" and is compared by identity.
 */
public class ShoutcastInfo {
    /**
     * All zeros and an empty title; a new instance with the same values is not equal to this one
     * by identity.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the source is connected. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    /** Unique listeners. */
    public final int totalListeners;
    public final int bitrate;
    private final String songTitle;

    public ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners, int totalListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.totalListeners = totalListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so description() never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song now playing, or "" when the server names none. */
    public String description() {
        return this.songTitle;
    }
}
