/*
 * Keeps a self-reposting Runnable on a main-thread Handler: start() schedules the first run half a
 * second out, and each run schedules the next.
 */
package com.elnetro.iraki;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every 500 ms on the main thread, from start() until stop().
 */
class ProgressTimer {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	private final Runnable tick = new Runnable() {
		public void run() {
			runnable.run();
			// Reposting after the run makes the interval count from the end of each run, and
			// stop() removing this callback breaks the chain.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	ProgressTimer(Runnable runnable) {
		this.runnable = runnable;
	}

	// A second start() restarts the timer instead of running two ticks side by side.
	void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	// Drops the pending run; the caller restores whatever the runnable last changed.
	void stop() {
		handler.removeCallbacks(tick);
	}
}
