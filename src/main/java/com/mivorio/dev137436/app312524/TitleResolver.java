/*
 * Maps a position in the activity-class array to a screen title by building a string-resource name
 * at run time, with the app name as the fallback.
 */
package com.mivorio.dev137436.app312524;

import android.content.Context;

/**
 * Title of the screen at an index of R.array.activity_000_classes: the string
 * "<ClassName>_activity_title", else the app name (also for -1 or an index out of range).
 */
public final class TitleResolver {
	private TitleResolver() {
	}

	public static String resolve(Context context, int activityIndex) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (activityIndex >= 0 && activityIndex < classes.length) {
			// Example: "Rss83053" looks up the string Rss83053_activity_title; getIdentifier
			// returns 0 when no such string exists.
			int id = context.getResources().getIdentifier(classes[activityIndex] + "_activity_title", "string",
					context.getPackageName());
			if (id != 0) {
				return context.getString(id);
			}
		}
		return context.getString(R.string.app_name);
	}
}
