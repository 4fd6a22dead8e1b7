/*
 * Returns true for two nulls or the same object; otherwise it defers to a.equals(b).
 */
package com.mivorio.dev137436.app312524;

/** Null-safe equality. */
public final class EqualityUtils {
	private EqualityUtils() {
	}

	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
