package com.brameto.lagugeishaoffline;

final class Audioplayer_1593627877_4cee15f79c$16 implements TrackInfoLookup.Listener {
    private final AudioItem item;

    Audioplayer_1593627877_4cee15f79c$16(final Audioplayer_1593627877_4cee15f79c activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    private final Audioplayer_1593627877_4cee15f79c owner;

    @Override
    public final void onResult(LookupResult result) {
        Audioplayer_1593627877_4cee15f79c.access$3300(this.owner, this.item, result);
    }

    @Override
    public final void onError(String trackId, int resultCode) {
        // Only result codes -3 and -1 record the track as failed. Any other code leaves
        // failedTrackId unchanged.
        if (resultCode == -3 || resultCode == -1) {
            this.owner.failedTrackId = trackId;
        }

    }
}
