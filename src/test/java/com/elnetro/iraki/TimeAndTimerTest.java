/*
 * Robolectric tests for TimeFormatter, which turns seconds into minutes and two-digit seconds, and
 * ProgressTimer, whose callback runs on the main looper until it is stopped.
 */
package com.elnetro.iraki;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeAndTimerTest {
	@Test
	public void formatsSecondsAsMinutesAndTwoDigitSeconds() {
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("0:07", TimeFormatter.format(7));
		assertEquals("1:15", TimeFormatter.format(75));
		// Minutes are not folded into hours: 3661 s gives 61 minutes and 1 second.
		assertEquals("61:01", TimeFormatter.format(3661));
	}

	@Test
	public void timerTicksEveryHalfSecondUntilStopped() {
		AtomicInteger runs = new AtomicInteger();
		ProgressTimer timer = new ProgressTimer(runs::incrementAndGet);
		timer.start();
		// A second start must not add another chain of ticks: 1000 ms of idling gives 2 runs, one
		// every 500 ms, rather than 4.
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, runs.get());
		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(2, runs.get());
	}
}
