/*
 * Checks TimeFormatter.format on a negative time, on 65999 ms that truncates to 1:05, and on one
 * hour, where the hours field appears.
 */
package com.mivorio.dev627090.app638747;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
	@Test
	public void formatsMinutesBelowAnHourAndHoursFromThere() {
		assertEquals("0:00", TimeFormatter.format(-1));
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
	}
}
