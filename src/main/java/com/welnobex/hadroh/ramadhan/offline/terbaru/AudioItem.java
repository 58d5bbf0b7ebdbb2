/*
 * Value type for one track, passed between components as a Parcelable; its fields are read and
 * written in one fixed order, and the track type crosses as its enum name or null.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

// One track of a playlist: an asset file (uri relative to Playlist.folder), a remote file or a live stream.
public class AudioItem implements Parcelable {

    // The values of the *_track_types arrays.
    enum TrackType {
        ASSET, REMOTE, STREAM, FEED;

        static TrackType parse(String name) {
            // Case and surrounding spaces are ignored: " remote " gives REMOTE; any other name
            // throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }

        boolean isStream() {
            return this == STREAM;
        }

        // A podcast feed: PlaylistExpander replaces it by its episodes.
        boolean isExpandable() {
            return this == FEED;
        }
    }

    String title;
    String uri;
    String description;
    String artist;
    String album;
    String year;
    TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Reads must follow the exact field order of writeToParcel.
     */
    private AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        type = typeName == null ? null : TrackType.valueOf(typeName);
    }

    static AudioItem empty() {
        // All fields null: it matches nothing, since matches() needs a uri.
        return new AudioItem(null, null, null, null);
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls or the same object count as the same; otherwise only uri and type decide,
        // while title and tags are ignored.
        return a == b || (a != null && a.matches(b));
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    boolean hasWebUrl() {
        if (uri == null)
            return false;
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    // A remote file can be downloaded into the cache; a live stream cannot.
    boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type == null ? null : type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
