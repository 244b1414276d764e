package com.brameto.lagugeishaoffline;

final class LocalTrackInfoCallback implements TrackInfoListener {
    private final AudioItem item;

    LocalTrackInfoCallback(final Audio595119 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    private final Audio595119 owner;

    @Override
    public final void onTrackInfo(TrackInfo result) {

    this.owner.removeDialog(3);
    this.owner.pendingTask = null;
    this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    // A null result still records the item's title and description and shows dialog 2, but
    // with blank artist, album and year. The metadata's title field carries the album.
    if (result != null) {
        this.owner.trackInfoArtist = result.artist;
        this.owner.trackInfoAlbum = result.title;
        this.owner.trackInfoYear = result.year;
    } else {
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
    }
    // There is no stream info on this path.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    // Set before showDialog(2) runs: onPrepareDialog fills the views only when it is set.
    this.owner.showingTrackInfo = true;

    this.owner.showDialog(2);

}
}
