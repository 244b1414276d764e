package com.brameto.lagugeishaoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background fetch of the info shown in the track info dialog. A cancelled task calls no
 * listener: whoever cancels it also closes the progress dialog.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Artist, album and year of the retriever's data source. Null when none of the three is
     * present.
     */
    static TrackInfo readMetadata(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.artist == null && info.title == null && info.year == null) {
            return null;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
            // nothing more can be freed
        }
    }
}
