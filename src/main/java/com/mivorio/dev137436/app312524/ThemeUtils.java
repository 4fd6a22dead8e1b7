/*
 * Static helpers that look up theme attributes and colour resources through a Context or the
 * application context.
 */
package com.mivorio.dev137436.app312524;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/** Theme look-ups: a theme attribute's resource, a style's colorPrimary, a colour resource's value. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource the current theme gives the attribute, or 0 when it gives none. */
	public static int resolveAttr(Context context, int attrId) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so an attribute that points to another attribute
		// resolves to the final resource.
		if (context.getTheme().resolveAttribute(attrId, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The colour resource that the style sets as colorPrimary, or 0. */
	public static int resolveStyle(Context context, int styleResId) {
		// A one-entry attribute array, so index 0 below is colorPrimary.
		TypedArray a = context.obtainStyledAttributes(styleResId, new int[] { R.attr.colorPrimary });
		try {
			return a.getResourceId(0, 0);
		} finally {
			// Recycled in finally, so the TypedArray goes back to the pool even when the lookup
			// throws.
			a.recycle();
		}
	}

	/** The ARGB value of a colour resource, read through the application context. */
	public static int readColor(int colorResId) {
		return ContextCompat.getColor(MivorioApplication.getAppContext(), colorResId);
	}
}
