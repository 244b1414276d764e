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
        // Only these two result codes record the stream URL as bad (lastBadHtml), so it is
        // not fetched again. Any other code leaves lastBadHtml unchanged.
        if (resultCode == StreamTrackInfoTask.ERROR_NOT_7_HTML
                || resultCode == StreamTrackInfoTask.ERROR_UNREACHABLE) {
            this.owner.lastBadHtml = url;
        }

    }
}
