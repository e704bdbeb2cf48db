package com.MelroLio.TonyRobbinsMotivationalApp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist. It is Parcelable, so the screens can put it in a Bundle and the audio
 * service can send it in its broadcasts.
 */
public class AudioItem implements Parcelable {

    /**
     * Where an item plays from. The names are the ones R.array.Podcast39100_track_types holds.
     */
    public enum Type {
        REMOTE_FILE, LIVE_STREAM, LOCAL_FILE, ASSET;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", 0, Type.REMOTE_FILE);

    /**
     * The file address: a URL for remote items, a path for local files, a name in the playlist's
     * audio folder for assets.
     */
    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    /**
     * The publication date as the feed gives it; DateParser.parse reads it.
     */
    public final String pubDate;
    /**
     * In seconds; 0 when unknown.
     */
    public final int duration;
    public final Type type;

    AudioItem(String uri, String title, String description, String artist, String album,
              String pubDate, int duration, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.pubDate = pubDate;
        this.duration = duration;
        this.type = type;
    }

    /**
     * The item that stands for no item; it is the same instance on every call.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A remote file can be downloaded into the audio cache; a live stream cannot.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    /**
     * A remote item that can only be played from its address.
     */
    public boolean isRemoteOnly() {
        return isRemote() && !isDownloadable();
    }

    /**
     * Local files and assets play directly, without the audio cache.
     */
    public boolean isSpecialSource() {
        return isLocalFile() || isAsset();
    }

    /**
     * Two items are the same episode when they have the same address; null is no item.
     */
    public boolean isSameItem(AudioItem other) {
        return other != null && ObjectUtils.equal(uri, other.uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(pubDate, other.pubDate)
                && duration == other.duration && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(pubDate);
        dest.writeInt(duration);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readInt(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Builds an item from the fields the playlist resources give; the others stay empty.
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type = Type.REMOTE_FILE;

        public AudioItem build() {
            return new AudioItem(uri, title, description, "", "", "", 0, type);
        }
    }
}
