/*
 * Static helpers that turn milliseconds, seconds and byte counts into display strings or
 * progress-bar values.
 */
package com.mivorio.dev137436.app312524;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Formats playback times ("m:ss", "h:mm:ss") and download progress texts. */
public final class TextFormatter {
	private TextFormatter() {
	}

	/** 0 gives "0:00", 75000 gives "1:15", 3725000 gives "1:02:05". */
	public static String formatTime(int millis) {
		// Negative times are clamped to 0, and milliseconds are truncated: 1999 gives "0:01".
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		// Minutes wrap at 60 only when an hour field is shown: 3725 s is 1 h, 2 min, 5 s.
		int minutes = (seconds / 60) % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		// Locale.US keeps ASCII digits whatever the device locale is.
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	public static String formatDuration(int seconds) {
		// Example: 90 gives formatTime(90000), which is "1:30".
		return formatTime(seconds * 1000);
	}

	/** Fills the format's two %s with the byte counts in short units ("1.2 MB"). */
	public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
		// The format is applied with the default locale, and its placeholders must match the
		// number of arguments, or String.format throws.
		return String.format(format, Formatter.formatShortFileSize(context, bytes),
				Formatter.formatShortFileSize(context, totalBytes));
	}

	public static String formatProgress(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/** Byte counts in KiB, so large files fit a ProgressBar's int range. */
	public static int toProgressUnits(long bytes) {
		// Integer division drops the remainder: 1536000 bytes give 1500, and 1023 bytes give 0.
		return (int) (bytes / 1024);
	}
}
