package com.brameto.lagugeishaoffline;

/**
 * What a SHOUTcast server reports in its 7.html page. online is 1 while a source feeds the
 * stream. empty() is the shared instance that stands for no info and is compared by reference.
 */
class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private final String name;

    ShoutcastInfo(String name) {
        this.name = name;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title of the song now playing; empty when unknown. */
    String getName() {
        return name;
    }
}
