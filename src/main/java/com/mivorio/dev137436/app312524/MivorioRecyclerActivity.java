/*
 * Lays out a vertical list in the layout's recycler and fills it from a cursor handed in through
 * swapCursor. Taps reach the activity only if it implements the matching listener interface, which
 * is checked at tap time. The cursor shared between this activity and its adapter is moved to the
 * tapped row before the listener is called. The same cursor is moved again on every bind, so
 * listeners should read it straight away.
 */
package com.mivorio.dev137436.app312524;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * A screen listing the rows of a cursor (columns title and pubdate) in a DetachingRecyclerView. A row tap
 * calls the activity's ListItemListeners.ItemClickListener, its share button the ItemShareListener, each with
 * the cursor moved to the row. A top-level screen: no parent to go up to.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
    /**
     * One adapter lives as long as the activity; swapCursor only replaces the cursor it reads.
     */
    private final CursorRowAdapter adapter = new CursorRowAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate calls setContentView(), so the recycler view exists by the next line.
        super.onCreate(savedInstanceState);
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(this.adapter);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_list_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Together with isParentReachable returning false, this means Up is never handled by the
        // base class here.
        return new String[0];
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    /** Lists the rows of the cursor, or none for null. The cursor stays its loader's to close. */
    public void swapCursor(Cursor cursor) {
        // The old cursor is not closed here, and every row is rebound from the new one.
        this.adapter.cursor = cursor;
        this.adapter.notifyDataSetChanged();
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final View share;

        RowHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.title_text);
            this.date = (TextView) itemView.findViewById(R.id.date_text);
            this.share = itemView.findViewById(R.id.share);
        }
    }

    final class CursorRowAdapter extends RecyclerView.Adapter<RowHolder> {
        Cursor cursor;

        @Override
        public int getItemCount() {
            // A null cursor shows an empty list rather than failing.
            return this.cursor == null ? 0 : this.cursor.getCount();
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final RowHolder holder = new RowHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rss_list_item, parent, false));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // During a layout change the position can be NO_POSITION; moveTo rejects it.
                    int position = holder.getAdapterPosition();
                    // The cursor is handed over already moved to the row, so the listener can read
                    // its columns directly.
                    if (MivorioRecyclerActivity.this instanceof ListItemListeners.ItemClickListener
                            && moveTo(position)) {
                        ((ListItemListeners.ItemClickListener) MivorioRecyclerActivity.this).onItemClick(cursor, position);
                    }
                }
            });
            holder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (MivorioRecyclerActivity.this instanceof ListItemListeners.ItemShareListener
                            && moveTo(position)) {
                        ((ListItemListeners.ItemShareListener) MivorioRecyclerActivity.this).onItemShare(cursor, position);
                    }
                }
            });
            return holder;
        }

        /**
         * Also false when moveToPosition fails, for example when the cursor shrank after the row
         * was bound.
         */
        boolean moveTo(int position) {
            return this.cursor != null && position != RecyclerView.NO_POSITION && this.cursor.moveToPosition(position);
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            // Binding happens only while getItemCount is above zero, so the cursor is non-null
            // here.
            this.cursor.moveToPosition(position);
            holder.title.setText(this.cursor.getString(this.cursor.getColumnIndexOrThrow("title")));
            // Column lookups throw IllegalArgumentException if the cursor has no "title" or
            // "pubdate" column.
            String pubDate = this.cursor.getString(this.cursor.getColumnIndexOrThrow("pubdate"));
            // A null or empty date skips parsing; an empty one is then shown as is.
            Date date = pubDate == null || pubDate.isEmpty() ? null : DateUtils2.parseDate(pubDate);
            // When parsing gives null, the raw pubdate string is shown instead of a relative date.
            holder.date.setText(date != null ? DateUtils2.getRelativeDate(date, new Date()) : pubDate);
        }
    }
}
