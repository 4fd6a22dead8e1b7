// Stand-in written for this project (the real AdSettings is not served by any registry); see README.
package com.mivorio.dev137436.app312524;

/**
 * Stand-in for the ad network's settings, which are not served: only the banner placements the
 * app names.
 */
public class AdSettings {
    public enum AdPlacement {
        DEFAULT
    }
}
