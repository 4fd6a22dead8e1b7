/*
 * Names the parts of the RSS provider (its authority and the content URIs of its two tables) so
 * that RssProvider's URI matching and its callers agree on the same strings.
 */
package com.mivorio.dev137436.app312524;

import android.net.Uri;

/**
 * Names of the RSS content provider (RssProvider): its authority and the content URIs of the channels
 * and items tables. Columns are used as plain literals by the callers.
 */
public final class RssContract {
    /**
     * RssProvider registers its UriMatcher under this authority, and it must also match the
     * provider's authority in the manifest, or content URIs built here resolve nowhere.
     */
    public static final String AUTHORITY = "com.mivorio.dev137436.app312524.rss";

    private RssContract() {
    }

    /** Channels: _id, title, link (unique), last_update. */
    public static final class ChannelsTable {
        public static final String TABLE = "channels";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

        private ChannelsTable() {
        }
    }

    /**
     * Items: _id, title, summary, description, content, link, media_link, pubdate, _data, thumb,
     * channel_id, last_update.
     */
    public static final class ItemsTable {
        public static final String TABLE = "items";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

        private ItemsTable() {
        }
    }
}
