package com.mivorio.dev137436.app312524;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager that leaves a horizontal drag to an ExtendedWebView on the page while that web view can
 * still scroll in the drag's direction; only then does the pager turn the page.
 */
public class WebViewPager extends ViewPager {
    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ExtendedWebView) {
            // A drag to the right (dx > 0) scrolls the content to the left.
            return ((ExtendedWebView) v).canScrollHorizontallyTo(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
