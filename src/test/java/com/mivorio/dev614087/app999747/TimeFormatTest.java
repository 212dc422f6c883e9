package com.mivorio.dev614087.app999747;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Every page shows track times as "m:ss": seconds padded to two digits, minutes unbounded, parts of a second dropped.
public class TimeFormatTest {

    @Test
    public void formatsMinutesAndPaddedSeconds() {
        assertEquals("0:00", TimeFormat.format(0));
        // 65999 ms is 65.999 s, cut to 1:05, not rounded to 1:06; 4500000 ms is 75 minutes, not
        // wrapped into hours.
        assertEquals("1:05", TimeFormat.format(65999));
        assertEquals("75:00", TimeFormat.format(4500000));
    }
}
