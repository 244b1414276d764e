package com.brameto.lagugeishaoffline;

/**
 * Metadata read from a local or remote audio file. title holds the album title: the dialog shows
 * it in its album row. Any field may be null when the file does not carry it.
 */
class TrackInfo {
    String artist;
    String title;
    String year;
}
