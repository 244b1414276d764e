package com.brameto.lagugeishaoffline;

final class Audioplayer_1593627877_4cee15f79c$17 implements TrackInfoListener {
    private final AudioItem item;

    Audioplayer_1593627877_4cee15f79c$17(final Audioplayer_1593627877_4cee15f79c owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    private final Audioplayer_1593627877_4cee15f79c owner;

    @Override
    public final void onTrackInfo(TrackInfo result) {

    this.owner.removeDialog(3);
    Audioplayer_1593627877_4cee15f79c.access$5300(this.owner);
    final String audioItem = this.item.name;
    this.owner.infoItemName = audioItem;
    // A null result still records the item's name and id and shows dialog 2, but with blank
    // artist, title and year.
    if (result != null) {
        final String audioArtistName = result.artist;
        this.owner.infoArtist = audioArtistName;
        final String audioTrackTitle = result.title;
        this.owner.infoTitle = audioTrackTitle;
        final String audioTrackYear =
                result.year;
        this.owner.infoYear = audioTrackYear;
    } else {
        this.owner.infoArtist = "";
        this.owner.infoTitle = "";
        this.owner.infoYear = "";
    }
    // The type is always blank on this path.
    final String audioTrackType = "";
    this.owner.infoType = audioTrackType;
    final String audioItemId = this.item.id;
    this.owner.infoItemId = audioItemId;
    Audioplayer_1593627877_4cee15f79c.access$5100(this.owner);
    // Set before access$5500 and showDialog(2) run.
    this.owner.trackInfoReady = true;

    Audioplayer_1593627877_4cee15f79c.access$5500(this.owner);

    this.owner.showDialog(2);

}
}
