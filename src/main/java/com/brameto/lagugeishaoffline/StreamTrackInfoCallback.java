package com.brameto.lagugeishaoffline;

final class StreamTrackInfoCallback implements StreamTrackInfoTask.Listener {
    private final AudioItem item;

    StreamTrackInfoCallback(final Audio595119 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    private final Audio595119 owner;

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int resultCode) {
        // Only result codes -3 and -1 record the stream URL as bad (lastBadHtml), so it is
        // not fetched again. Any other code leaves lastBadHtml unchanged.
        if (resultCode == -3 || resultCode == -1) {
            this.owner.lastBadHtml = url;
        }

    }
}
