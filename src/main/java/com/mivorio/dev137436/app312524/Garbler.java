package com.mivorio.dev137436.app312524;

/**
 * The original build hid its strings through this class. The strings here are plain, so no
 * decoder is written: initialize() has nothing to set up.
 */
public class Garbler {
    private Garbler() {
    }

    static void initialize() {
    }
}
