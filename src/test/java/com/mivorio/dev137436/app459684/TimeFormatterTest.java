/*
 * Checks that formatDuration takes milliseconds, drops partial seconds (59999 gives 0:59), pads
 * seconds to two digits and, from one hour on, adds hours with two-digit minutes.
 */
package com.mivorio.dev137436.app459684;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void formatsMinutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormatter.formatDuration(0));
        assertEquals("0:59", TimeFormatter.formatDuration(59999));
        assertEquals("1:05", TimeFormatter.formatDuration(65000));
        assertEquals("59:59", TimeFormatter.formatDuration(3599000));
        assertEquals("1:00:00", TimeFormatter.formatDuration(3600000));
        assertEquals("2:03:04", TimeFormatter.formatDuration(7384000));
    }
}
