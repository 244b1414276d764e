package com.brameto.lagugeishaoffline;

final class Audioplayer_1593627877_4cee15f79c$18 implements Runnable {
    private final AudioItem item;

    Audioplayer_1593627877_4cee15f79c$18(final Audioplayer_1593627877_4cee15f79c owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    private final Audioplayer_1593627877_4cee15f79c owner;

    @Override
    public final void run() {
        // Same blank fields as the null-result path of the TrackInfoListener, but here access$5500
        // runs before the fields are filled and before trackInfoReady is set.
        this.owner.removeDialog(3);
        Audioplayer_1593627877_4cee15f79c.access$5300(this.owner);
        Audioplayer_1593627877_4cee15f79c.access$5500(this.owner);
        final String audioItem = this.item.name;
        this.owner.infoItemName = audioItem;
        final String audioArtistName = "";
        this.owner.infoArtist = audioArtistName;
        final String audioTrackTitle = "";
        this.owner.infoTitle = audioTrackTitle;
        final String audioTrackYear = "";
        this.owner.infoYear = audioTrackYear;
        final String audioTrackType = "";
        this.owner.infoType = audioTrackType;
        final String audioItemId = this.item.id;
        this.owner.infoItemId = audioItemId;
        Audioplayer_1593627877_4cee15f79c.access$5100(this.owner);
        this.owner.trackInfoReady = true;

        this.owner.showDialog(2);
    }
}
