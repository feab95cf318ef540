/*
 * Holds one track's tags, address and type, and answers questions about its address: whether two
 * items are the same track, whether it comes over HTTP(S), whether it can be downloaded, or
 * whether it names a bundled asset. It travels between components as a Parcelable, written as one
 * string array in a fixed order that CREATOR reads back.
 */
package com.mivorio.dev137436.app459684;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: a live stream or an audio file. A url without a scheme names an asset,
 * relative to the playlist's folder.
 */
public class AudioItem implements Parcelable {

    /** The names are the values of the track-type string arrays. */
    public enum Type {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public static class Builder {
        public String url;
        public String title;
        public String description;
        public Type type = Type.FILE;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.url = url;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }

    public String title, artist, album, year, url, description;
    public Type type = Type.FILE;

    public static AudioItem empty() {
        return new AudioItem();
    }

    /** True when both items name the same address, compared as normalizeUrl does, ignoring case. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    /** Trims the address and drops the trailing '/' or ';' that streaming servers ignore. */
    public static String normalizeUrl(String url) {
        String s = url == null ? "" : url.trim();
        // The loop strips repeated endings, so "a/;/" becomes "a" and "///" becomes "".
        while (s.endsWith("/") || s.endsWith(";")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    boolean isRemote() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean hasShareableUrl() {
        return isRemote();
    }

    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    public boolean isAsset() {
        return url != null && !url.contains(":") && !url.startsWith("/");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem i = (AudioItem) o;
        // Every field is compared, so two items for one address with different tags are unequal;
        // isSameTrack compares addresses only.
        return Objects.equals(title, i.title) && Objects.equals(artist, i.artist)
                && Objects.equals(album, i.album) && Objects.equals(year, i.year)
                && Objects.equals(url, i.url) && Objects.equals(description, i.description)
                && type == i.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, artist, album, year, url, description, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The type name sits in the last slot, and this order must match the indices read in
        // createFromParcel.
        out.writeStringArray(new String[]{title, artist, album, year, url, description, type.name()});
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            AudioItem item = new AudioItem();
            item.title = s[0];
            item.artist = s[1];
            item.album = s[2];
            item.year = s[3];
            item.url = s[4];
            item.description = s[5];
            item.type = Type.valueOf(s[6]);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
