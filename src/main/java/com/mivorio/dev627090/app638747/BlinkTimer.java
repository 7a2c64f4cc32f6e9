/*
 * Runs a caller's tick on the main thread every half second until stopped, by having one Runnable
 * run the tick and then post itself again.
 */
package com.mivorio.dev627090.app638747;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second, the first one interval after start.
 */
public class BlinkTimer {
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Reposted after the tick returns, so the 500 ms gap is counted from the end of each
			// tick, and a tick that throws ends the chain.
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * Starts the ticks again from now; a running timer is restarted, never doubled.
	 */
	public void start() {
		// Removing first leaves at most one repeater pending, so a second start() only moves the
		// next tick back to a full interval from now.
		handler.removeCallbacks(repeater);
		handler.postDelayed(repeater, INTERVAL);
	}

	/**
	 * Removes the pending tick; the caller restores whatever the ticks changed.
	 */
	public void stop() {
		handler.removeCallbacks(repeater);
	}
}
