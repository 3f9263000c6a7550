package com.mivorio.dev455392.app612198;

import java.util.Locale;

/** Playing times as the controls show them. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as "m:ss", e.g. 65000 gives "1:05". */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
