/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.brameto.lagugeishaoffline;

import android.widget.Toast;

final class ClearTrackInfoRunnable implements Runnable {
    ClearTrackInfoRunnable(final Audio595119 owner) {
        this.owner = owner;
    }

    private final Audio595119 owner;

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
