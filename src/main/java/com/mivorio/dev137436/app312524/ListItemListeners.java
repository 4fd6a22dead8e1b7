/*
 * Holds only two callback interfaces. Both receive the list's cursor and the row position, so a
 * handler can read the row from the cursor directly.
 */
package com.mivorio.dev137436.app312524;

import android.database.Cursor;

/** Callbacks of the rows of a MivorioRecyclerActivity list; the cursor is moved to the row first. */
public final class ListItemListeners {
    private ListItemListeners() {
    }

    public interface ItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface ItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }
}
