/*
 * An RSS list screen that fills in the hooks of RSSActivityBase: the feed URL, analytics labels,
 * media support, the Up target, and the activity that opens a tapped item. It also inflates the
 * list's options menu before the base class handles it.
 */
package com.mivorio.dev137436.app312524;

import android.content.Intent;
import android.view.Menu;

/**
 * The RSS feed list (second launcher): the feed at R.string.rss83053_feed_url, refreshed by RssService;
 * a tapped item opens RSSClassicContentActivity, whose Up comes back here.
 */
public class Rss83053 extends RSSActivityBase {
    @Override
    protected String getFeedUrl() {
        // The feed address lives in a string resource, so it can change without touching code.
        return getString(R.string.rss83053_feed_url);
    }

    @Override
    protected String getAnalyticsType() {
        return "RSS";
    }

    @Override
    protected String getAnalyticsTitle() {
        return getString(R.string.Rss83053_activity_title);
    }

    @Override
    protected boolean isMediaSupportEnabled() {
        return true;
    }

    @Override
    protected void onFeedRefreshStart() {
        // Nothing to add: the refresh indicator follows the service's broadcasts.
    }

    @Override
    protected void onRefreshStopped() {
        // Nothing to add: the list follows the provider.
    }

    @Override
    protected Intent getUpIntent() {
        // CLEAR_TOP brings an existing instance of this list back to the top and closes whatever
        // was opened above it, such as the content activity, instead of stacking a second list.
        Intent intent = new Intent(this, Rss83053.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected Class<?> getListActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected int getClickActionType() {
        return ClickAction.DETAILS;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated before RSSActivityBase looks up R.id.refresh.
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
