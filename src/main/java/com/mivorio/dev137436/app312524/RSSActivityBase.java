/*
 * Shows the item list for one feed and keeps it fresh through a background service. On create and
 * on resume, refreshFeed inserts the feed's channel row and reads back its id and last_update. If
 * the row is stale or the refresh is forced, it registers RSSResponseReceiver, clears last_update
 * and starts RssService. Broadcasts carrying this feedUrl drive the refresh indicator, and the
 * processed broadcast stamps last_update again. Loader 1 loads the channel's items into the list
 * through swapCursor. Item clicks open a details screen or a browser, and shares send the title
 * and link as text.
 */
package com.mivorio.dev137436.app312524;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks<Cursor>, ListItemListeners.ItemClickListener, ListItemListeners.ItemShareListener {
  /**
   * This screen's feed, set in onCreate. Both receivers react only to broadcasts whose URL equals
   * it.
   */
  private String feedUrl;

  /**
   * Null until onCreateOptionsMenu runs, so the indicator methods must check it.
   */
  private MenuItem refreshItem;
  /**
   * Non-null while a refresh is in flight; refreshFeed does nothing while it is set, and
   * unregisterResponseReceiver clears it.
   */
  private RSSResponseReceiver responseReceiver;
  private RSSStartReceiver startReceiver;
  /**
   * Set when startRefreshIndicator runs before the menu exists, so onCreateOptionsMenu can show
   * the spinner once the item is found.
   */
  private boolean refreshPending;
  protected abstract String getFeedUrl();
  protected abstract String getAnalyticsType();
  protected abstract String getAnalyticsTitle();
  protected abstract boolean isMediaSupportEnabled();
  protected abstract void onFeedRefreshStart();
  protected abstract void onRefreshStopped();
  protected abstract Intent getUpIntent();
  protected abstract Class<?> getListActivityClass();
  protected abstract int getClickActionType();

  /**
   * Passed to TitleResolver.resolve when the details intent is built; starts at -1.
   */
  int mode = -1;
  /**
   * Stays -1 until refreshFeed reads the channel row back. It is used by the item query, by both
   * last_update writes and by the details intent.
   */
  private long channelId = -1L;

  /**
   * getClickActionType returns one of these to pick the branch in onItemClick. values() hands out
   * a copy, so callers cannot change the shared array.
   */
  public static final class ClickAction {
    public static final int DETAILS = 1;
    public static final int DETAILS_IN_APP = 2;
    public static final int BROWSER = 3;

    private static final int[] VALUES_ARRAY = new int[] {DETAILS, DETAILS_IN_APP, BROWSER};
    public static int[] values() {
      return VALUES_ARRAY.clone();
    }
  }

  /**
   * Registered for FEED_STARTING between onCreate or onResume and onPause, and shows the spinner
   * only when the broadcast's URL matches this screen's feed.
   */
  public class RSSStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String url = intent.getStringExtra("URL");

      if (url != null && url.equals(feedUrl)) {
        startRefreshIndicator();
      }
    }
  }

  /**
   * Registered by refreshFeed with a FEED_PROCESSED filter and removed when that refresh ends or
   * the screen pauses.
   */
  public class RSSResponseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String url = intent.getStringExtra("URL");
      boolean starting = intent.getBooleanExtra("STARTING", false);

      // A FEED_STARTING action skips the URL check and goes straight to the indicator. Any other
      // action is ignored unless its URL is this feed's.
      if (!intent.getAction().equals("com.mivorio.dev137436.app312524.intent.action.FEED_STARTING")) {
        if (url == null || !url.equals(feedUrl)) {
          return;
        }
        // A broadcast without STARTING ends the refresh. The spinner stops and this receiver
        // unregisters itself so refreshFeed can run again. last_update is then stamped with the
        // current time, which the five-minute check in refreshFeed reads later. With STARTING true
        // the code falls through and shows the spinner.
        if (!starting) {
          stopRefreshIndicator();
          unregisterResponseReceiver();

          String now = DateUtils2.getCurrentDateString();
          ContentResolver cr = getContentResolver();
          ContentValues vals = new ContentValues();
          vals.put("last_update", now);
          cr.update(RssContract.ChannelsTable.CONTENT_URI, vals, "_id=?", new String[]{"" + channelId});
          return;
        }
      }
      startRefreshIndicator();
    }
  }

  /**
   * The null check keeps onCreate and the following onResume from registering two receivers;
   * onPause unregisters it and nulls the field.
   */
  private void registerStartReceiver() {
    if (startReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app312524.intent.action.FEED_STARTING");

      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      startReceiver = new RSSStartReceiver();
      registerReceiver(startReceiver, intentFilter);
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    refreshItem = menu.findItem(R.id.refresh);

    // Replays a start that arrived before the menu existed, now that refreshItem is known.
    if (refreshPending) {
      startRefreshIndicator();
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // feedUrl has to be set before the receivers and refreshFeed run, because all of them compare
    // against it or send it.
    this.feedUrl = getFeedUrl();
    registerStartReceiver();

    // Runs before initLoader so channelId is already set when onCreateLoader builds its query.
    refreshFeed(false);

    if (!(feedUrl == null || feedUrl.equals(""))) {
      getSupportLoaderManager().initLoader(1, null, this);
    }
    AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

  }


  /**
   * When forceUpdateCache is true, it refreshes whenever the channel row is found. Otherwise it
   * refreshes only when last_update is empty, unparseable, or more than five minutes old. For
   * example, a last update at 10:00 becomes 10:05; at 10:03 the comparison gives cmp > 0 and
   * nothing happens, but at 10:06 cmp < 0 and the service starts. If the query returns no row,
   * doRefresh stays false and channelId is left unchanged.
   */
  public final void refreshFeed(boolean forceUpdateCache) {
    boolean doRefresh = false;

    if (responseReceiver == null && !(feedUrl == null || feedUrl.equals(""))) {

      ContentResolver cr = getContentResolver();
      ContentValues valueMap = new ContentValues();
      valueMap.put("title", feedUrl);
      valueMap.put("link", feedUrl);
      Uri channelEntry = cr.insert(RssContract.ChannelsTable.CONTENT_URI, valueMap);
      // The time is taken as a string and parsed back at the comparison, so both dates pass
      // through the same DateUtils2 format.
      String now = DateUtils2.getCurrentDateString();
      Cursor channelCursor = cr.query(channelEntry, null, null, null, null);

      if (channelCursor != null && channelCursor.moveToFirst()) {
        channelId = ContentUris.parseId(channelEntry);
        doRefresh = true;

        if (!forceUpdateCache) {
          String lastUpdateStr = channelCursor.getString(channelCursor.getColumnIndexOrThrow("last_update"));

          if (lastUpdateStr != null && !lastUpdateStr.equals("")) {
            Date lastUpdateDate = DateUtils2.parseDate(lastUpdateStr);

            if (lastUpdateDate != null) {
              // Only refresh when the last update is more than five minutes old
              Calendar calendar = Calendar.getInstance();
              calendar.setTime(lastUpdateDate);
              calendar.add(Calendar.MINUTE, 5);
              lastUpdateDate = calendar.getTime();

              Date nowDate = DateUtils2.parseDate(now);
              // If the current time cannot be parsed, cmp falls back to -1, which forces a
              // refresh.
              int cmp = lastUpdateDate != null && nowDate != null ? lastUpdateDate.compareTo(nowDate) : -1;

              doRefresh = cmp < 0;
            }
          }
        }
        channelCursor.close();
      }
      if (doRefresh) {
        // Forced refreshes from the menu skip the onFeedRefreshStart hook.
        if (!forceUpdateCache) {
          onFeedRefreshStart();
        }
        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app312524.intent.action.FEED_PROCESSED");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before startService, so the service's processed broadcast has a receiver
        // waiting for it.
        responseReceiver = new RSSResponseReceiver();
        registerReceiver(responseReceiver, intentFilter);

        // Clear the channel's last update time before starting the service
        ContentValues values = new ContentValues();

        // With last_update empty, an interrupted refresh (onPause stops the service and drops this
        // receiver) is always retried by the next unforced refreshFeed.
        values.put("last_update", "");
        cr.update(RssContract.ChannelsTable.CONTENT_URI, values, "_id=?", new String[]{"" + channelId});
        Intent downloadIntent = new Intent(this, RssService.class);

        downloadIntent.putExtra("URL", feedUrl);
        downloadIntent.putExtra("CHANNEL_ID", channelId);
        downloadIntent.putExtra("MEDIA_SUPPORT", isMediaSupportEnabled());
        downloadIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
        startService(downloadIntent);
      } else {
        unregisterResponseReceiver();
      }
    }
  }


  /**
   * Repeated calls do nothing, and clearing the field lets refreshFeed start a new refresh.
   */
  protected final void unregisterResponseReceiver() {
    if (responseReceiver != null) {
      unregisterReceiver(responseReceiver);
      responseReceiver = null;
    }
  }


  /**
   * Without a menu item yet, the request is kept in refreshPending for onCreateOptionsMenu.
   */
  protected final void startRefreshIndicator() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      refreshPending = false;
    }
    else {
      refreshPending = true;
    }
  }

  /**
   * Calls onRefreshStopped and clears refreshPending even when there is no menu item.
   */
  protected final void stopRefreshIndicator() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
    }
    onRefreshStopped();
    refreshPending = false;
  }

  /**
   * The query captures channelId when the loader is created, so it returns the items of the
   * channel refreshFeed found first; -1 if no row was read.
   */
  @Override
  public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
    String[] projection = {"_id", "title", "summary", "description", "content", "link", "media_link", "pubdate", "_data", "thumb"};
    String whereClause = "channel_id = ?";
    String[] whereVals = {Long.toString(channelId)};

    return new android.support.v4.content.CursorLoader(this, RssContract.ItemsTable.CONTENT_URI, projection, whereClause, whereVals, null);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Only loader 1 feeds the list; other ids are ignored.
   */
  @Override
  public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
    switch (loader.getId()) {
      case 1:
        swapCursor(data);
        break;
      default:
        break;
    }
  }

  @Override
  public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
    swapCursor(null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        // This forced refresh does nothing while an earlier refresh still has its receiver
        // registered.
        refreshFeed(true);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Tears down everything a refresh set up: both receivers, the spinner and RssService. Because
   * last_update was cleared when that refresh began, onResume's refreshFeed starts it again.
   */
  @Override
  public void onPause() {
    super.onPause();

    if (startReceiver != null) {
      unregisterReceiver(startReceiver);
      startReceiver = null;
    }

    unregisterResponseReceiver();
    stopRefreshIndicator();
    stopService(new Intent(this, RssService.class));
  }

  @Override
  public void onResume() {
    super.onResume();
    // After onCreate, this pair runs a second time. The null checks in registerStartReceiver and
    // refreshFeed keep it from registering twice or starting a second download.
    registerStartReceiver();
    refreshFeed(false);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getAnalyticsTitle();
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return getAnalyticsType();
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public final void onItemClick(Cursor cursor, int position) {
    if (position >= 0) {
      Intent intent;
      String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

      intent = null;
      int clickActionType = getClickActionType();
      switch (clickActionType) {

        case ClickAction.DETAILS:
          intent = new Intent(this, getListActivityClass());
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("OPEN_LINK_IN_APP", false);
          break;

        case ClickAction.DETAILS_IN_APP:
          intent = new Intent(this, getListActivityClass());
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("OPEN_LINK_IN_APP", true);
          break;

        case ClickAction.BROWSER:
          try {
            UrlOpener.openInBrowser(this, link);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
          }
          break;
      }

      // These extras use the keys RSSContentActivity.onCreate reads, and POSITION is the page it
      // opens first.
      if (intent != null) {
        intent.putExtra("POSITION", position);
        intent.putExtra("CHANNELID", channelId);
        intent.putExtra("FEED_LIST_ACTIVITY_TITLE", TitleResolver.resolve(this, mode));
        intent.putExtra("SUPPRESS_ADMOB", false);
        intent.putExtra("SUPPRESS_ADS", false);
        intent.putExtra("UP_INTENT", getUpIntent());
        intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
        intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83053);
        try {
          IntentLauncher.launch(this, intent);
        } catch (ActivityNotFoundException e) {
          // ignored
        }
      }
    }
  }


  @Override
  public final void onItemShare(Cursor cursor, int position) {
    // A null title becomes empty, so the text is "Title: link" or just the link when the title is
    // empty.
    if (position >= 0) {
      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      sharingIntent.setType("text/plain");
      String title = Objects.toString(cursor.getString(cursor.getColumnIndexOrThrow("title")), "");
      String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

      if (!title.equals("")) {
        title = title + ": ";
      }
      sharingIntent.putExtra(Intent.EXTRA_TEXT, title + link);
      startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_using)));
    }
  }

}
