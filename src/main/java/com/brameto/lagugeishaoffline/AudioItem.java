package com.brameto.lagugeishaoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The url of a local item is an asset path relative to the playlist's
 * folder; a remote item or a stream has a public URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track comes from: a shipped asset, a remote file or a live stream.
     */
    enum Source {
        LOCAL, REMOTE, STREAM;

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.LOCAL);

    String url;
    String title;
    String description;
    String album;
    String artist;
    String year;
    /**
     * Never null.
     */
    Source source = Source.LOCAL;

    AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = (source != null) ? source : Source.LOCAL;
    }

    /**
     * Maps a track type of the resource arrays to a source. An unknown type counts as local.
     */
    static Source sourceOf(String trackType) {
        if ("remote".equals(trackType)) {
            return Source.REMOTE;
        } else if ("stream".equals(trackType)) {
            return Source.STREAM;
        }
        return Source.LOCAL;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    /**
     * The asset path of a local item: its url under the playlist's folder, when there is one.
     */
    String assetPath(String folder) {
        return (folder != null && folder.length() > 0) ? folder + "/" + url : url;
    }

    boolean isLocal() {
        return source == Source.LOCAL;
    }

    /**
     * Only a public URL can be shared; an asset path means nothing outside the app.
     */
    boolean isShareable() {
        return !isLocal();
    }

    boolean isPlayable() {
        return !TextUtils.isEmpty(url);
    }

    boolean matches(AudioItem other) {
        return other != null && source == other.source && TextUtils.equals(url, other.url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
