package com.mivorio.dev614087.app999747;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file bundled in the assets, a remote file, a live stream, or a placeholder
 * that names a podcast feed (EXPAND replaces it by the feed's tracks).
 */
public class AudioItem implements Parcelable {

    /** What a track is; the name is the value used in the pages' track_types arrays. */
    public enum Kind {
        ASSET("asset"),
        REMOTE_FILE("remote"),
        LIVE_STREAM("stream"),
        PODCAST_FEED("podcast");

        /**
         * Compared exactly and case-sensitively with the track_types value.
         */
        final String typeName;

        Kind(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The kind a track_types entry names; any other value is a bundled asset. */
        static Kind fromTypeName(String typeName) {
            for (Kind kind : values()) {
                if (kind.typeName.equals(typeName))
                    return kind;
            }
            // So a null or misspelled type also counts as a bundled asset.
            return ASSET;
        }
    }

    public Kind kind;
    /** The asset's file name (in its playlist's folder), or the URL of a remote file, stream or feed */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(Kind kind, String uri, String title, String description) {
        this.kind = kind;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** An item that is no track: it matches no other item. */
    public static AudioItem empty() {
        return new AudioItem(Kind.ASSET, null, null, null);
    }

    public boolean isAsset() {
        return kind == Kind.ASSET;
    }

    /** A remote file can be downloaded into the offline cache; a live stream never ends, so it can't. */
    public boolean isDownloadable() {
        return kind == Kind.REMOTE_FILE;
    }

    /** Whether the uri means something to someone else: a web URL, not the name of a bundled asset. */
    public boolean hasShareableUri() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same track: same location. */
    public boolean matches(AudioItem other) {
        return (other != null) && (uri != null) && uri.equals(other.uri);
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // Identity is checked first, so sameTrack(x, x) is true even when x has a null uri, which
        // matches() alone rejects. Two nulls also count as the same track.
        return (a == b) || ((a != null) && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in createFromParcel. kind is written by its
        // enum name, so it must not be null.
        dest.writeString(kind.name());
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads take kind, uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(Kind.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
