/*
 * Repeats a task on the main looper: start() queues tick, and each tick runs the task and then
 * posts itself again, so the task keeps running until stop() removes the pending tick.
 */
package com.mivorio.dev137436.app312524;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop() (the episode
 * screen blinks its elapsed time with it while paused).
 */
public class Blinker {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public Blinker(Runnable task) {
		this.task = task;
	}

	public void start() {
		// Removing the pending tick first stops repeated start() calls from queueing two ticks,
		// which would run the task twice per interval.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
