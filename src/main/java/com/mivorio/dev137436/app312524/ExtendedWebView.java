/*
 * Adds a horizontal scroll-availability check built from the protected scroll offset, range and
 * extent.
 */
package com.mivorio.dev137436.app312524;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView
{
    public ExtendedWebView(Context context)
    {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public final boolean canScrollHorizontallyTo(int horizontalDirection)
    {
        int hScroll = computeHorizontalScrollOffset();
        int hScrollRange = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        // For example, 1000 of content in a 400-wide view gives 600, and zero means nothing
        // scrolls. Any direction of zero or more counts as rightward, and at offset 599 the test
        // reports the end already reached.
        if (hScrollRange == 0)
            return false;
        else 
        if (horizontalDirection < 0)
            return hScroll > 0;
        else
            return hScroll < (hScrollRange - 1);
    }
}
