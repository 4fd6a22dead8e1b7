/*
 * Launches the podcast list and then the news list as the device would, waits for each to finish
 * loading and prints its title and the visible text of each row; it asserts nothing. The podcast
 * list counts as loaded when the playlist manager reports SAVED. The news list counts as loaded
 * when a FEED_PROCESSED broadcast has arrived and the number of rows equals the number of stored
 * items. rows() is package-visible; it finds the first RecyclerView in the window, lays it out at
 * 480 by 1600 and joins each row's non-empty visible texts with a bar separator.
 */
package com.mivorio.dev137436.app312524;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start example (README): launches Podcast7025, then Rss83053, as the device would, and prints
 * what each screen shows. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws IOException {
        Device.boot();
        try (InputStream in = StartApp.class.getResourceAsStream("/feed.xml")) {
            Device.serve("/rss/feed.xml", 200, "application/rss+xml", in.readAllBytes());
        }
        Podcast7025 podcasts = Robolectric.buildActivity(Podcast7025.class).setup().get();
        show(podcasts, () -> Podcast7025_PlaylistManager.readStatus(podcasts) == PlaylistStatus.SAVED);

        // The news list is shown once RssService has read the whole feed and the list holds every stored item.
        boolean[] processed = {false};
        IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app312524.intent.action.FEED_PROCESSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                processed[0] = true;
            }
        }, filter);
        Rss83053 news = Robolectric.buildActivity(Rss83053.class).setup().get();
        // The two counts are equal only when every stored item is bound as a row, which requires
        // all of them to fit within the 1600-pixel layout.
        show(news, () -> processed[0] && rows(news).size() == storedItems(news));
    }

    private static int storedItems(Activity activity) {
        // try-with-resources closes the cursor after counting. A null cursor would throw at
        // getCount.
        try (Cursor items = activity.getContentResolver().query(RssContract.ItemsTable.CONTENT_URI,
                null, null, null, null)) {
            return items.getCount();
        }
    }

    private static void show(Activity activity, BooleanSupplier shown) {
        // The non-empty check keeps the method from printing a screen that has no rows yet, even
        // when the loading condition already holds.
        Device.waitFor(() -> shown.getAsBoolean() && !rows(activity).isEmpty());
        // Uses the title of the support action bar when the activity has one, and otherwise falls
        // back to the activity's own title.
        CharSequence title = ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + title);
        for (String row : rows(activity)) {
            System.out.println("   " + row);
        }
    }

    static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        // The search starts at the decor view, so the first RecyclerView found depth-first is
        // used. If there is none, the method returns an empty list.
        RecyclerView list = find(activity.getWindow().getDecorView());
        if (list != null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(list.getChildAt(i), row);
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * Depth-first search over children in index order; returns null when the tree holds no
     * RecyclerView.
     */
    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void texts(View view, StringBuilder out) {
        // Only visible TextViews with text count, and their own children are never searched. A row
        // with texts A, an empty one, and B gives "A | B".
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            // The separator is added only when something has already been written, so a row never
            // begins with one.
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
