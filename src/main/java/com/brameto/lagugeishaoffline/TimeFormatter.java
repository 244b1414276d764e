package com.brameto.lagugeishaoffline;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and seconds, for example 75000 gives "1:15".
     */
    static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
