package com.brameto.lagugeishaoffline;

final class TrackInfoErrorRunnable implements Runnable {
    private final AudioItem item;

    TrackInfoErrorRunnable(final Audio595119 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    private final Audio595119 owner;

    @Override
    public final void run() {
        // Same blank fields as the null-result path of LocalTrackInfoCallback: the asset could
        // not be opened, so dialog 2 shows only the item's title and description.
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;

        this.owner.showDialog(2);
    }
}
