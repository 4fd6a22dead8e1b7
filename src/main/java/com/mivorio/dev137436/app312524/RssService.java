/*
 * A background service runs one feed refresh per intent. It sends a starting broadcast, downloads
 * and pull-parses the RSS XML into one ContentValues per item, merges those into RssProvider, and
 * then always sends a processed broadcast. Merging matches each item to a stored row of the same
 * channel, then updates that row or inserts a new one. All rows written in one pass share one
 * timestamp, which lets the optional clean-up delete every row that this pass did not touch.
 */
package com.mivorio.dev137436.app312524;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches an RSS 2.0 feed (extra "URL") on a worker thread and writes its items into RssProvider for the
 * channel "CHANNEL_ID": an item whose link (without a link, its title) is stored already is updated, others
 * are inserted; every item of this pass gets the same last_update, which is also saved in the
 * "RssRefreshDates" preferences under the channel id. "MEDIA_SUPPORT" keeps enclosure and thumbnail
 * addresses; "REMOVE_ITEMS_NOT_IN_FEED" deletes the channel's items the feed no longer holds. Sends the
 * global broadcasts FEED_STARTING ("URL") before and FEED_PROCESSED ("URL", "STARTING" = false) after each
 * pass, also when the feed could not be read.
 */
public class RssService extends IntentService {
    private static final String TAG = "RssService";
    private static final String PKG = "com.mivorio.dev137436.app312524";
    /**
     * Action strings are built from the package name; receivers must filter on these exact values.
     */
    private static final String ACTION_FEED_STARTING = PKG + ".intent.action.FEED_STARTING";
    private static final String ACTION_FEED_PROCESSED = PKG + ".intent.action.FEED_PROCESSED";
    private static final String REFRESH_DATES_PREFS = PKG + ".RssRefreshDates";

    /**
     * Namespace URIs for content:encoded and media:thumbnail; namespace processing is on, so
     * elements are matched by URI, not by prefix.
     */
    private static final String NS_CONTENT = "http://purl.org/rss/1.0/modules/content/";
    private static final String NS_MEDIA = "http://search.yahoo.com/mrss/";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent; there is then no URL to fetch.
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("URL");
        // Without CHANNEL_ID, items are stored under channel -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1L);
        boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
        boolean removeOld = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

        Intent starting = new Intent(ACTION_FEED_STARTING);
        starting.putExtra("URL", url);
        broadcast(starting);
        try {
            List<ContentValues> items = fetch(url);
            store(channelId, items, mediaSupport, removeOld);
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            Log.w(TAG, "Could not read feed " + url, e);
        }
        Intent processed = new Intent(ACTION_FEED_PROCESSED);
        processed.putExtra("URL", url);
        processed.putExtra("STARTING", false);
        broadcast(processed);
    }

    /**
     * setPackage limits delivery to receivers inside this app, although the broadcast is global.
     */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private static List<ContentValues> fetch(String url) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A server that does not connect within 15 s, or goes silent for 30 s while reading,
        // raises SocketTimeoutException, which is an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            // Any status other than 200 becomes an IOException, so nothing is stored for that
            // pass.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                return parse(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The items of an RSS 2.0 document, as values for the items table (media columns included). */
    static List<ContentValues> parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser take the charset from the XML declaration.
        parser.setInput(in, null);
        List<ContentValues> items = new ArrayList<>();
        ContentValues item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Closing an item is checked before the START_TAG filter below; otherwise END_TAG
            // events would be skipped and no item would ever be added.
            if (event == XmlPullParser.END_TAG && item != null && "item".equals(parser.getName())
                    && parser.getNamespace().isEmpty()) {
                items.add(item);
                item = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String ns = parser.getNamespace();
            String name = parser.getName();
            // A new item start replaces any item that was not yet closed.
            if (ns.isEmpty() && "item".equals(name)) {
                item = new ContentValues();
            } else if (item == null) {
                // Elements outside an item, such as the channel's own title and link, are ignored.
                continue;
            } else if (ns.isEmpty() && ("title".equals(name) || "link".equals(name) || "description".equals(name))) {
                // nextText returns the element's text and leaves the parser on its END_TAG; the
                // loop's next() then moves past it.
                item.put(name, parser.nextText().trim());
            } else if (ns.isEmpty() && "pubDate".equals(name)) {
                item.put("pubdate", parser.nextText().trim());
            } else if (NS_CONTENT.equals(ns) && "encoded".equals(name)) {
                item.put("content", parser.nextText().trim());
            } else if (ns.isEmpty() && "enclosure".equals(name)) {
                // Attributes are read without advancing the parser; a missing url attribute stores
                // null.
                item.put("media_link", parser.getAttributeValue(null, "url"));
            } else if (NS_MEDIA.equals(ns) && "thumbnail".equals(name)) {
                item.put("thumb", parser.getAttributeValue(null, "url"));
            }
        }
        return items;
    }

    private void store(long channelId, List<ContentValues> items, boolean mediaSupport, boolean removeOld) {
        ContentResolver cr = getContentResolver();
        // One timestamp for the whole pass, so the removal query can tell this pass's rows from
        // older ones by equality.
        String now = DateUtils2.getCurrentDateString();
        String channel = Long.toString(channelId);
        for (ContentValues item : items) {
            if (!mediaSupport) {
                item.remove("media_link");
                item.remove("thumb");
            }
            item.put("channel_id", channelId);
            item.put("last_update", now);
            // An item without a link is matched by its title within the channel.
            String column = item.getAsString("link") != null ? "link" : "title";
            // The key can still be null when the item has neither link nor title; it is then
            // always inserted as new.
            String key = item.getAsString(column);
            long id = -1L;
            if (key != null) {
                Cursor existing = cr.query(RssContract.ItemsTable.CONTENT_URI, new String[] {"_id"},
                        "channel_id = ? AND " + column + " = ?", new String[] {channel, key}, null);
                if (existing != null) {
                    if (existing.moveToFirst()) {
                        id = existing.getLong(0);
                    }
                    existing.close();
                }
            }
            if (id >= 0) {
                // Updating through the row URI makes the provider add "_id = ?" itself.
                cr.update(ContentUris.withAppendedId(RssContract.ItemsTable.CONTENT_URI, id), item, null, null);
            } else {
                cr.insert(RssContract.ItemsTable.CONTENT_URI, item);
            }
        }
        // Deletes the channel's rows whose last_update is not this pass's stamp. Example: stored
        // links A, B and C, feed holds A and C: A and C get `now`, B keeps its older stamp and is
        // deleted. A feed with zero items therefore empties the channel.
        if (removeOld) {
            cr.delete(RssContract.ItemsTable.CONTENT_URI, "channel_id = ? AND (last_update IS NULL OR last_update <> ?)",
                    new String[] {channel, now});
        }
        // apply writes the preference asynchronously; the provider rows above are written already.
        getSharedPreferences(REFRESH_DATES_PREFS, Context.MODE_PRIVATE).edit().putString(channel, now).apply();
    }
}
