package com.brameto.lagugeishaoffline;

import android.widget.Toast;

final class Audioplayer_1593627877_4cee15f79c$19 implements Runnable {
    Audioplayer_1593627877_4cee15f79c$19(final Audioplayer_1593627877_4cee15f79c owner) {
        this.owner = owner;
    }

    private final Audioplayer_1593627877_4cee15f79c owner;

    @Override
    public final void run() {
        // Only closes dialog 3 and shows a toast. No info fields change and dialog 2 is not shown.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
