// Stand-in written for this project (the real AirBopApplication is not served by any registry); see README.
package com.mivorio.dev137436.app312524;

/**
 * Stand-in for the push-service base application, which is not served: a plain Application with
 * no push registration.
 */
public class AirBopApplication extends android.app.Application {
}
