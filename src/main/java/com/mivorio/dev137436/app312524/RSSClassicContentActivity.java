/*
 * Detail screen that pages through a channel's items, one RSSContentFragment per cursor row. The
 * fragment is built from the row's title, link, extracted body and relative publish date, and the
 * options menu depends on the current page's link.
 */
package com.mivorio.dev137436.app312524;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

  @Override
  protected final ContentPagerAdapter createPagerAdapter() {
    return new ClassicPagerAdapter(this, getSupportFragmentManager());
  }

  @Override
  protected final ViewPager createViewPager() {
    return (WebViewPager) findViewById(R.id.pager);
  }

  /**
   * Moves the adapter's shared cursor to the current page and reads its link. The refresh menu is
   * shown only when openLinkInApp is set and that link is non-empty; with no cursor or pager yet,
   * the no-refresh menu is used.
   */
  @Override
  protected final int getMenuResId() {
    String link = "";
    Cursor cursor = pagerAdapter.getCursor();

    if (cursor != null && viewPager != null) {
      cursor.moveToPosition(viewPager.getCurrentItem());
      link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
    }
    if (openLinkInApp && !link.equals("")) {
      return R.menu.rss_content_options_menu;
    } else {
      return R.menu.rss_content_options_menu_no_refresh;
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "RSS Content";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return true;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.rss_details_main);
  }

  public final class ClassicPagerAdapter extends ContentPagerAdapter {
    public ClassicPagerAdapter(Context context, FragmentManager fm) {
      super(context, fm);
    }

    @Override
    public final Fragment createFragment(Cursor cursor) {
      String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
      String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
      String html = extractContent(cursor);
      String datetime = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
      Date pubDate;
      String prettyPubDate = "";

      if (datetime != null && !datetime.equals("")) {
        pubDate = DateUtils2.parseDate(datetime);
        Date now = new Date();
        prettyPubDate = (pubDate != null) ? DateUtils2.getRelativeDate(pubDate, now) : "";
      }
      return RSSContentFragment.newInstance(title, link, html, prettyPubDate, openLinkInApp);
    }
  }

}
