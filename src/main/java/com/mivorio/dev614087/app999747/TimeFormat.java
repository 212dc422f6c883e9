package com.mivorio.dev614087.app999747;

// Track times as the pages show them: minutes and seconds, "m:ss".
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * For example, 185000 gives "3:05" and 999 gives "0:00". Minutes grow past 59: 3725000 gives
     * "62:05".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
