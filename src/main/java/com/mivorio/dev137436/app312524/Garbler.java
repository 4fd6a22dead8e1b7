/*
 * Cannot be instantiated; its package-private static initialize() has an empty body.
 */
package com.mivorio.dev137436.app312524;

/**
 * Hook for decoding the app's hidden strings. The strings here are plain, so there is nothing to
 * decode: initialize() has nothing to set up.
 */
public class Garbler {
    private Garbler() {
    }

    static void initialize() {
    }
}
