package com.SoldeDex.andapps14;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is, what it is called and what kind of track it is. Items
 * are made by Playlist.PlaylistBuilder and the playlist file store, never changed after that, and
 * compared by value, so a copy that came through an intent equals the playlist's own item.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track-types array entry names; the Podcast&lt;N&gt;_track_types arrays hold these names.
     */
    public enum TrackType {
        /** A podcast's RSS feed; the builder replaces it with the feed's episodes. */
        FEED,
        /** A file on a web server, which can be streamed or downloaded. */
        REMOTE,
        /** A radio stream, played as it comes and never downloaded. */
        LIVE_STREAM,
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        LOCAL_FILE,
        /** A file packaged with the app, played like an asset. */
        RESOURCE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * The empty item; isSameAs matches it with nothing, not even itself.
     */
    private static final AudioItem EMPTY =
            new AudioItem("", "", "", "", "", "", 0, TrackType.LOCAL_FILE);

    /** The URL or file name; also the key of the track in the cache. */
    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    /** The publication date as the feed gives it, or null. */
    public final String date;
    /** The length in seconds, 0 when unknown. */
    public final int duration;
    public final TrackType type;

    /**
     * Package-private, so only code in this package makes items.
     */
    AudioItem(String uri, String title, String description, String artist, String album,
            String date, int duration, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.date = date;
        this.duration = duration;
        this.type = type;
    }

    /**
     * The item that stands for "no track": never null, and the same as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** A file on a web server (a live stream included), as opposed to one on the device. */
    public boolean isRemote() {
        // A live stream counts as remote, so code that downloads remote items has to leave out
        // live streams on its own.
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    public boolean isLocalFile() {
        return type == TrackType.LOCAL_FILE;
    }

    public boolean isAsset() {
        // RESOURCE items are opened from the assets like ASSET items.
        return type == TrackType.ASSET || type == TrackType.RESOURCE;
    }

    /**
     * True when the other item is the same track; false for null and for the empty item.
     */
    public boolean isSameAs(AudioItem other) {
        // An item equal to the empty one never matches, so "no track" is never the same as "no
        // track".
        return other != null && !EMPTY.equals(this) && equals(other);
    }

    /** The same test as isSameAs, also false when the first item is null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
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
        // Every field counts, so the same URL with an edited title is a different track.
        return duration == other.duration && type == other.type && same(uri, other.uri)
                && same(title, other.title) && same(description, other.description)
                && same(artist, other.artist) && same(album, other.album)
                && same(date, other.date);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Hashes only the uri; items equal by every field share a uri, so this agrees with equals.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the read order in CREATOR.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
        // Written by name; type must not be null, and a renamed TrackType makes valueOf throw on
        // reading.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readInt(),
                    TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
