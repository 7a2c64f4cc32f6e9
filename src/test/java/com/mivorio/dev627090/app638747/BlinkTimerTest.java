/*
 * Checks BlinkTimer's schedule on the paused main looper. The callback first runs 500 ms after
 * start and then every 500 ms, each run flipping shown, and never runs again after stop.
 */
package com.mivorio.dev627090.app638747;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {
	private boolean shown = true;
	private int ticks;

	@Test
	public void togglesEveryIntervalAndStopEndsTheTicks() {
		BlinkTimer timer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				shown = !shown;
				ticks++;
			}
		});
		timer.start();
		// A second start must not add a second schedule, or 500 ms would give two ticks instead of
		// one.
		timer.start();
		// 499 ms is one short of the interval, so no tick may have happened yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		assertEquals(0, ticks);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(1, ticks);
		assertEquals(false, shown);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(2, ticks);
		assertEquals(true, shown);

		timer.stop();
		// Five seconds would be ten more intervals, so the unchanged count shows stop removed the
		// pending tick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(2, ticks);
	}
}
