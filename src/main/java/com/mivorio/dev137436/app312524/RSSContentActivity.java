/*
 * Base for feed item detail screens. onCreate reads the extras sent by the list screen, builds the
 * pager and adapter through subclass hooks, and starts loader 1 for the channel's items. The
 * loaded cursor goes to the adapter, and the pager jumps once to the item that was tapped. The
 * menu adds a share action for the current page.
 */
package com.mivorio.dev137436.app312524;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Objects;

public abstract class RSSContentActivity extends MivorioActivity implements ViewPager.OnPageChangeListener, LoaderManager.LoaderCallbacks<Cursor> {
  String activityTitle = "";
  protected ContentPagerAdapter pagerAdapter;
  protected ViewPager viewPager;
  /**
   * Read from OPEN_LINK_IN_APP and used by subclasses to choose the menu and build fragments.
   */
  boolean openLinkInApp = false;

  protected abstract ContentPagerAdapter createPagerAdapter();
  protected abstract ViewPager createViewPager();
  protected abstract int getMenuResId();

  private boolean suppressAdMob;
  private boolean suppressAds;
  int currentPosition = -1;
  /**
   * Stays 0 when the intent has no extras; the list screen sends its own channel id.
   */
  private long channelId = 0L;
  /**
   * -1 means there is no pending jump; onLoadFinished resets it after the first use.
   */
  private int startPosition = -1;
  private Intent upIntent;
  private boolean onlyShowFeedItems = false;

  @Override
  protected String getActivityTitleForAnalytics() {
    return activityTitle;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }


  public void onClick(View view) {
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    Bundle extras = intent.getExtras();

    if (extras != null) {
      // With extras present, a missing POSITION opens the first item; without extras,
      // startPosition stays -1.
      startPosition = extras.getInt("POSITION", 0);
      channelId = extras.getLong("CHANNELID", -1);
      activityTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
      openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
      suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
      suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
      upIntent = extras.getParcelable("UP_INTENT");
      onlyShowFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
    }


    // getString returns null when the key is missing, so the title is normalised to "".
    if (activityTitle == null) {
      activityTitle = "";
    }
    setToolbarTitle(activityTitle);
    viewPager = createViewPager();

    //Allow adjacent pages (left and right) to be loaded but not in a selected (resumed) state
    int otherPages = 2;
    viewPager.setOffscreenPageLimit(otherPages);

    pagerAdapter = createPagerAdapter();
    viewPager.setAdapter(pagerAdapter);
    viewPager.setOnPageChangeListener(this);

    // Started after the adapter is set, so onLoadFinished has an adapter to receive the cursor.
    getSupportLoaderManager().initLoader(1, null, this);
    if (!suppressAds) {
      AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.DEFAULT, suppressAdMob);
    }
  }


  @Override
  public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
    String[] projection = {"_id", "title", "summary", "description", "content", "link", "media_link", "pubdate", "_data", "thumb"};
    String channelIdStr = Long.toString(channelId);
    String whereClause = "channel_id = ?";
    String[] whereVals = {channelIdStr};

    // When set, it keeps only items whose last_update is at or after the date stored under this
    // channel id in the RssRefreshDates preferences. The comparison is done as text in SQL. With
    // no stored date, every item of the channel is shown.
    if (onlyShowFeedItems) {
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app312524.RssRefreshDates", Context.MODE_PRIVATE);
      String lastUpdate = null;

      if (prefs != null) {
        lastUpdate = prefs.getString(channelIdStr, null);
      }
      if (lastUpdate != null) {
        whereClause += " AND last_update >= ?";
        whereVals = new String[]{channelIdStr, lastUpdate};
      }
    }

    return new android.support.v4.content.CursorLoader(this, RssContract.ItemsTable.CONTENT_URI, projection, whereClause, whereVals, null);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    int itemOrder = 0;

    MenuInflater inflater = getMenuInflater();
    // Inflates the subclass's menu, then adds share at order 0 and shows it as an action.
    inflater.inflate(getMenuResId(), menu);
    MenuItem mi;


    mi = menu.add(Menu.NONE, R.id.share, itemOrder, R.string.options_menu_share);
    if (mi != null) {
      mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      if (mi != null) {
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    if (!suppressAds) {
      AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.DEFAULT, suppressAdMob);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
    // Only loader 1 is handled, and a null adapter is skipped.
    if (loader.getId() == 1) {
      if (pagerAdapter != null) {
        pagerAdapter.changeCursor(data);
      }
      // Only the first load opens the chosen item; a reload (a refresh storing items) keeps the page
      // being read.
      if (viewPager != null && startPosition >= 0) {
        viewPager.setCurrentItem(startPosition, false);
        startPosition = -1;
      }
    }
  }

  @Override
  public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
    // Unlike onLoadFinished, this does not check pagerAdapter for null.
    pagerAdapter.changeCursor(null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Cursor cursor;
    Intent intent = null;

    int itemId = item.getItemId();
    // Home launches upIntent when the list screen supplied one, otherwise the default behaviour
    // runs. Share sends "title: link" straight as an ACTION_SEND intent, with no chooser, and does
    // nothing on an empty cursor. Both return true.
    switch (itemId) {
      case android.R.id.home:
        if (upIntent != null) {
          IntentLauncher.launch(this, upIntent);
          return true;
        }
        return super.onOptionsItemSelected(item);
      case R.id.share:
        int currentItem = viewPager.getCurrentItem();
        cursor = pagerAdapter.getCursor();

        if (currentItem >= 0 && cursor != null && cursor.getCount() > 0) {
          cursor.moveToPosition(currentItem);
          String title = Objects.toString(cursor.getString(cursor.getColumnIndexOrThrow("title")), "");
          String url = cursor.getString(cursor.getColumnIndexOrThrow("link"));
          intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");

          if (!title.equals("")) {
            title = title + ": ";
          }
          String message = title + url;
          intent.putExtra(Intent.EXTRA_TEXT, message);
        }
        if (intent != null) {
          startActivity(intent);
        }
        break;

      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public final void onPageScrollStateChanged(int state) { }

  @Override
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

  @Override
  public final void onPageSelected(int position) {
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Uses content, then description, then summary, each when the previous one is null or empty. For
   * example, empty content with description "Hi" returns "Hi". Only a null summary becomes "", so
   * an empty summary is returned unchanged.
   */
  protected static String extractContent(Cursor itemCursor) {
    String content = itemCursor.getString(itemCursor.getColumnIndexOrThrow("content"));

    if (content == null || content.equals("")) {
      content = itemCursor.getString(itemCursor.getColumnIndexOrThrow("description"));
      if (content == null || content.equals("")) {
        content = itemCursor.getString(itemCursor.getColumnIndexOrThrow("summary"));
        if (content == null) {
          content = "";
        }
      }
    }
    return content;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }



}
