/*
 * Hands out increasing int request codes from one process-wide atomic counter, so concurrent
 * callers never share a value.
 */
package com.mivorio.dev137436.app312524;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out PendingIntent request codes, a fresh one per call, so intents are not merged. */
public final class RequestCodes {
	/**
	 * Starts at 1000, so the first call to next() returns 1001.
	 */
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
