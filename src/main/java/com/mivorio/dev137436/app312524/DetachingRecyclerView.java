/*
 * The three constructors forward to RecyclerView for creation from code or XML layouts. The only
 * added behavior is in the window-detach callback.
 */
package com.mivorio.dev137436.app312524;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/*
    RecyclerView subclass that detaches the adapter when the view is detached.
 */
public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Passing true recycles the current item views. Nothing here restores the adapter on
        // reattach, so callers must set one again.
        swapAdapter(null, true);
    }
}
