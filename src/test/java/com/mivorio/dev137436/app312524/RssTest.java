/*
 * Drives the RSS screens end to end under Robolectric. setUp boots the device, serves the sample
 * feed at the feed path and registers an application receiver that appends every FEED_PROCESSED
 * broadcast to the shared processed list. Each test then starts the list activity or RssService
 * and waits on that list to learn when a feed pass has ended. Only then does it check the list
 * rows, the items stored behind the content resolver, the share intents and the content pager. The
 * steps of the main test build on each other, so later assertions count on rows and broadcasts
 * produced by earlier ones.
 */
package com.mivorio.dev137436.app312524;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** The RSS screens: feed list (Rss83053 + RssService + RssProvider) and content pager (RSSClassicContentActivity). */
@RunWith(RobolectricTestRunner.class)
public class RssTest {
    /**
     * The action string in setUp is built from this prefix; if it differs from the action actually
     * broadcast, processed stays empty and every wait on it is never met.
     */
    private static final String PKG = "com.mivorio.dev137436.app312524";
    /**
     * The tests expect this value in the URL extra of both broadcasts and service intents, so it
     * has to name the same path setUp serves the feed under.
     */
    private static final String FEED_URL = "http://example.com/rss/feed.xml";

    private Application app;
    /**
     * The receiver fills this in arrival order, so its size counts finished feed passes: index 0
     * is the first pass and index 1 the refresh. JUnit makes a new test instance per method, so
     * each test starts with an empty list.
     */
    private final List<Intent> processed = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Device.boot();
        app = RuntimeEnvironment.getApplication();
        // This serves the unchanged sample feed; the first test replaces it with an extended copy
        // before the list starts.
        Device.serve("/rss/feed.xml", 200, "application/rss+xml", resource("/feed.xml"));
        IntentFilter filter = new IntentFilter(PKG + ".intent.action.FEED_PROCESSED");
        // Every category an intent carries must appear in the filter, so adding the default
        // category lets a broadcast sent with it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                processed.add(intent);
            }
        }, filter);
    }

    @Test
    public void feedIsFetchedListedRefreshedAndOpened() throws Exception {
        // A third item has no link (valid RSS 2.0): a refresh finds it by its title.
        String letter = "<item><title>Letter to the editor</title><guid>letter</guid></item></channel>";
        // The new item goes in just before the closing channel tag, so it becomes the last item
        // and the list grows from two rows to three.
        Device.serve("/rss/feed.xml", 200, "application/rss+xml",
                new String(resource("/feed.xml"), "UTF-8").replace("</channel>", letter).getBytes("UTF-8"));
        Rss83053 list = Robolectric.buildActivity(Rss83053.class).setup().get();
        Device.waitFor(() -> processed.size() == 1);
        assertEquals(FEED_URL, processed.get(0).getStringExtra("URL"));
        // The default of true means this passes only when the broadcast explicitly carries
        // STARTING as false, that is, when the pass has ended.
        assertFalse(processed.get(0).getBooleanExtra("STARTING", true));

        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // The broadcast alone does not prove the adapter has caught up, so the test waits on the
        // count: the two sample items plus the linkless one.
        Device.waitFor(() -> recycler.getAdapter().getItemCount() == 3);
        // Measuring and laying out at a fixed 480 by 800 makes the RecyclerView bind view holders;
        // without that, row() finds none.
        layOut(recycler);
        assertEquals("First story", text(row(recycler, 0), R.id.title_text));
        assertEquals("Second story", text(row(recycler, 1), R.id.title_text));

        // The media columns come from the enclosure and media:thumbnail.
        Cursor items = app.getContentResolver().query(RssContract.ItemsTable.CONTENT_URI,
                new String[] {"media_link", "thumb", "content"}, null, null, "_id");
        // The query sorts by _id, so the first row is the first item inserted. Column indexes
        // follow the projection: 0 is media_link, 1 thumb, 2 content.
        items.moveToFirst();
        assertEquals("http://example.com/news/1.mp3", items.getString(0));
        assertEquals("<p>The <b>first</b> story.</p>", items.getString(2));
        items.moveToNext();
        assertEquals("http://example.com/news/2.png", items.getString(1));
        items.close();

        // Refresh starts the service again; the same links, and the linkless title, update their rows, adding none.
        shadowOf(list).clickMenuItem(R.id.refresh);
        // Peeking reads the latest service start without removing it from the shadow's queue.
        Intent again = shadowOf(app).peekNextStartedService();
        assertEquals(RssService.class.getName(), again.getComponent().getClassName());
        assertEquals(FEED_URL, again.getStringExtra("URL"));
        // A second broadcast marks the end of the refresh. The count is read after Device.settle
        // and must still be three, because the refresh matched existing rows instead of adding new
        // ones.
        Device.waitFor(() -> processed.size() == 2);
        Device.settle();
        assertEquals(3, recycler.getAdapter().getItemCount());

        // The row's share button sends "title: link".
        layOut(recycler);
        // The list is laid out again so that row views exist after the refresh may have rebound
        // them.
        row(recycler, 0).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        // The activity started by the button is a chooser; the real ACTION_SEND intent travels
        // inside it as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("First story: http://example.com/news/1", send.getStringExtra(Intent.EXTRA_TEXT));

        // A row tap opens the content pager at that item; a page change shows the next one.
        row(recycler, 0).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), open.getComponent().getClassName());
        // Building from the captured intent hands the pager the exact extras the row tap set,
        // including UP_INTENT, which is removed further down.
        RSSClassicContentActivity content = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
        ViewPager pager = (ViewPager) content.findViewById(R.id.pager);
        // The pager can report its count before the visible fragment has a view, so the test waits
        // for both the count and the shown title.
        Device.waitFor(() -> pager.getAdapter().getCount() == 3 && "First story".equals(shownTitle(content)));
        assertEquals(0, pager.getCurrentItem());

        // Passing false turns off smooth scrolling, so the page switches at once.
        pager.setCurrentItem(1, false);
        Device.waitFor(() -> "Second story".equals(shownTitle(content)));
        WebView web = (WebView) shownPage(content).findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("The second story in short."));
        // A change to the stored items (a refresh still running) leaves the reader on the page shown.
        app.getContentResolver().notifyChange(RssContract.ItemsTable.CONTENT_URI, null);
        Device.settle();
        // After the change notification the selected index must still be 1, not reset to 0.
        assertEquals(1, pager.getCurrentItem());

        // Share on the content screen names the page shown.
        shadowOf(content).clickMenuItem(R.id.share);
        Intent shared = shadowOf(content).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Second story: http://example.com/news/2", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Up on a content screen started without an up intent goes back, sharing nothing.
        open.removeExtra("UP_INTENT");
        RSSClassicContentActivity noUp = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
        Device.waitFor(() -> "First story".equals(shownTitle(noUp)));
        shadowOf(noUp).clickMenuItem(android.R.id.home);
        // No started activity, together with isFinishing, shows that Up finished the screen
        // instead of launching anything.
        assertEquals(null, shadowOf(noUp).getNextStartedActivity());
        assertTrue(noUp.isFinishing());
    }

    @Test
    public void insertingAChannelWithAKnownLinkReturnsTheStoredRow() {
        ContentResolver cr = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", FEED_URL);
        values.put("link", FEED_URL);
        // Both inserts carry the same link. The second returns the first insert's uri, and the
        // stored title remains the first one, so the row is neither duplicated nor updated.
        Uri first = cr.insert(RssContract.ChannelsTable.CONTENT_URI, values);
        values.put("title", "Other title");
        Uri second = cr.insert(RssContract.ChannelsTable.CONTENT_URI, values);
        assertEquals(first, second);

        Cursor row = cr.query(second, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(FEED_URL, row.getString(row.getColumnIndexOrThrow("title")));
        // Exactly one row exists for the uri.
        assertFalse(row.moveToNext());
        row.close();
    }

    @Test
    public void anUnreadableFeedStillEndsTheRefresh() {
        // The returned address is the one the service receives. A 404 with an empty body gives a
        // feed that cannot be read.
        String url = Device.serve("/rss/missing.xml", 404, "text/plain", new byte[0]);
        app.startService(new Intent(app, RssService.class).putExtra("URL", url).putExtra("CHANNEL_ID", 7L));
        Device.waitFor(() -> processed.size() == 1);
        assertEquals(url, processed.get(0).getStringExtra("URL"));
        // Even the failed pass ends with STARTING false, so listeners waiting for the end are not
        // left hanging, and no items get stored.
        assertFalse(processed.get(0).getBooleanExtra("STARTING", true));
        Cursor items = app.getContentResolver().query(RssContract.ItemsTable.CONTENT_URI, null, null, null, null);
        assertEquals(0, items.getCount());
        items.close();
    }

    /**
     * This returns the root view of the first fragment that has both its user-visible hint set and
     * a view. In a pager that is the page on screen; it returns null until such a page exists.
     */
    private static View shownPage(RSSClassicContentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint() && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        return null;
    }

    private static String shownTitle(RSSClassicContentActivity activity) {
        View page = shownPage(activity);
        // Returns null while no page is shown, so waits can compare it with equals on the literal.
        return page == null ? null : text(page, R.id.title_text);
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    private static View row(RecyclerView recycler, int position) {
        // This throws NullPointerException when no holder is bound at that position, for example
        // if the recycler was never laid out.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static byte[] resource(String name) throws Exception {
        // try-with-resources closes the stream. A missing resource yields a null stream, and
        // readAllBytes then throws NullPointerException.
        try (InputStream in = RssTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }
}
