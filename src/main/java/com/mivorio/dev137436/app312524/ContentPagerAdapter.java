/*
 * Subclasses supply createFragment. The pager asks getCount for the number of rows, and getItem
 * moves the one shared cursor before each page is built. Because of that, createFragment must copy
 * what it needs from the current row at once and not keep the cursor, since a later getItem call
 * moves it again.
 */
package com.mivorio.dev137436.app312524;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * A fragment-state pager over the rows of a cursor: one page per row, built by createFragment with the
 * cursor moved to that row. The cursor belongs to its loader, so changeCursor does not close the old one.
 */
public abstract class ContentPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    public ContentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    public abstract Fragment createFragment(Cursor cursor);

    public Cursor getCursor() {
        return this.cursor;
    }

    /** Shows the rows of the new cursor (none for null); pages already built are built again. */
    public void changeCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With no cursor set, the pager shows zero pages, so getItem is not reached with a null
        // cursor.
        return this.cursor == null ? 0 : this.cursor.getCount();
    }

    @Override
    public Fragment getItem(int position) {
        this.cursor.moveToPosition(position);
        return createFragment(this.cursor);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every existing page as stale. After changeCursor, all pages are
        // therefore rebuilt from the new rows instead of being reused by position.
        return POSITION_NONE;
    }
}
