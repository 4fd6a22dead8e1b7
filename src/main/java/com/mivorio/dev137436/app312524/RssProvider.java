/*
 * Maps four URI shapes (a whole table or one row, for channels and for items) onto an SQLite
 * database through a UriMatcher. Every operation first picks the table with table(uri); for row
 * URIs, rowSelection and rowArgs put the row id in front of the caller's filter. Queries register
 * their URI for change notification. Successful inserts, updates and deletes call notifyChange, so
 * open cursors and observers refresh.
 */
package com.mivorio.dev137436.app312524;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The content provider behind RssContract: the channels and items tables in an SQLite database.
 * Inserting a channel whose link is already stored returns that channel's row URI instead of a new row.
 * Table URIs take a selection; row URIs (table/#) add "_id = ?" to it.
 */
public class RssProvider extends ContentProvider {
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ROW = 2;
    private static final int ITEMS = 3;
    private static final int ITEM_ROW = 4;

    /**
     * NO_MATCH is the root code, so any URI not added below makes match() return -1 and table()
     * throw.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(RssContract.AUTHORITY, RssContract.ChannelsTable.TABLE, CHANNELS);
        // "#" matches one numeric path segment, so channels/12 is a row URI but channels/abc
        // matches nothing.
        MATCHER.addURI(RssContract.AUTHORITY, RssContract.ChannelsTable.TABLE + "/#", CHANNEL_ROW);
        MATCHER.addURI(RssContract.AUTHORITY, RssContract.ItemsTable.TABLE, ITEMS);
        MATCHER.addURI(RssContract.AUTHORITY, RssContract.ItemsTable.TABLE + "/#", ITEM_ROW);
    }

    private DatabaseHelper helper;

    static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Database version 1; raising it runs onUpgrade, which drops both tables.
            super(context, "rss.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE,"
                    + " last_update TEXT)");
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, summary TEXT,"
                    + " description TEXT, content TEXT, link TEXT, media_link TEXT, pubdate TEXT, _data TEXT, thumb TEXT,"
                    + " channel_id INTEGER, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The upgrade path keeps no data: both tables are dropped and created empty.
            db.execSQL("DROP TABLE IF EXISTS channels");
            db.execSQL("DROP TABLE IF EXISTS items");
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        this.helper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Both the table URI and its row form map to the same table; any other URI throws
     * IllegalArgumentException.
     */
    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL_ROW:
                return RssContract.ChannelsTable.TABLE;
            case ITEMS:
            case ITEM_ROW:
                return RssContract.ItemsTable.TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Strips the row id back to the table URI: items/5 gives the items CONTENT_URI, and insert
     * appends the new id to that.
     */
    private static Uri tableUri(Uri uri) {
        return RssContract.ChannelsTable.TABLE.equals(table(uri))
                ? RssContract.ChannelsTable.CONTENT_URI : RssContract.ItemsTable.CONTENT_URI;
    }

    private static boolean isRow(Uri uri) {
        int match = MATCHER.match(uri);
        return match == CHANNEL_ROW || match == ITEM_ROW;
    }

    /**
     * Example: channels/7 with selection "title = ?" gives "_id = ? AND (title = ?)". The
     * parentheses keep an OR inside the caller's selection from escaping the id test. An empty or
     * null selection gives just "_id = ?".
     */
    private static String rowSelection(Uri uri, String selection) {
        if (!isRow(uri)) {
            return selection;
        }
        return selection == null || selection.isEmpty() ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    /**
     * The id argument goes first, matching the "_id = ?" placeholder that rowSelection puts first:
     * channels/7 with args ["News"] gives ["7", "News"].
     */
    private static String[] rowArgs(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = Long.toString(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = this.helper.getReadableDatabase().query(table(uri), projection, rowSelection(uri, selection),
                rowArgs(uri, selectionArgs), null, null, sortOrder);
        // The cursor watches the requested URI; a notifyChange on that URI, or on a row below a
        // watched table URI, tells its observers to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Example: items/3 gives
        // "vnd.android.cursor.item/vnd.com.mivorio.dev137436.app312524.rss.items", and items gives
        // the same type with "dir".
        String kind = isRow(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/";
        return kind + "vnd." + RssContract.AUTHORITY + "." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = this.helper.getWritableDatabase();
        // Channels are unique by link. When the link is already stored, the existing row's URI is
        // returned as is: its other values are not updated and no change is notified.
        if (RssContract.ChannelsTable.TABLE.equals(table) && values.getAsString("link") != null) {
            Cursor existing = db.query(table, new String[] {"_id"}, "link = ?", new String[] {values.getAsString("link")},
                    null, null, null);
            try {
                if (existing.moveToFirst()) {
                    return ContentUris.withAppendedId(tableUri(uri), existing.getLong(0));
                }
            } finally {
                existing.close();
            }
        }
        long id = db.insert(table, null, values);
        // SQLiteDatabase.insert returns -1 on failure, which reaches the caller as a null URI.
        if (id < 0) {
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(tableUri(uri), id);
        // Notifies the new row's URI, which observers of the table URI also receive.
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = this.helper.getWritableDatabase().update(table(uri), values, rowSelection(uri, selection),
                rowArgs(uri, selectionArgs));
        // No notification when nothing matched, so observers do not reload for a no-op.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = this.helper.getWritableDatabase().delete(table(uri), rowSelection(uri, selection),
                rowArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
