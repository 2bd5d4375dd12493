package com.calteto.dangdut.indonesia.full.streaming;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a track or a radio stream. Parcelable, so the screens can keep it in a
 * Bundle. Immutable.
 */
public class AudioItem implements Parcelable {

    /**
     * What the uri points at. The names are the values of the screens' track-type arrays.
     */
    public enum Type {
        AUDIO_FILE, LIVE_STREAM;

        /**
         * @return true for a stream that never ends (a radio station): it has no length and
         * cannot be downloaded.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", Type.AUDIO_FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final Type type;

    public AudioItem(String uri, String title, String description, String album, String artist,
                     String year, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.type = type != null ? type : Type.AUDIO_FILE;
    }

    /**
     * @return the shared item with empty fields, which matches no playlist entry
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return true when the uri names a file packaged in the app's assets (no scheme, not an
     * absolute path): it is opened as folder + "/" + uri.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && scheme(uri) == null && !uri.startsWith("/");
    }

    /**
     * @return true when the uri is a web address (http or https)
     */
    public boolean isRemote() {
        String scheme = scheme(uri);
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * @return true when the item can be downloaded to the cache: a web address whose content
     * ends (a live stream never does).
     */
    public boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    /**
     * @return true when other is the same track: same uri, title, description and type. False
     * for null.
     */
    public boolean isSameAs(AudioItem other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return equal(uri, other.uri) && equal(title, other.title)
                && equal(description, other.description) && type == other.type;
    }

    /**
     * Null-safe isSameAs: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null) {
            return b == null;
        }
        return a.isSameAs(b);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioItem && isSameAs((AudioItem) o);
    }

    @Override
    public int hashCode() {
        int h = uri != null ? uri.hashCode() : 0;
        h = 31 * h + (title != null ? title.hashCode() : 0);
        h = 31 * h + (description != null ? description.hashCode() : 0);
        return 31 * h + type.hashCode();
    }

    @Override
    public String toString() {
        return title + " <" + uri + ">";
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * @return the URI scheme ("http", "file", ...) or null when the string has none
     */
    private static String scheme(String s) {
        if (s == null) {
            return null;
        }
        int colon = s.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        for (int i = 0; i < colon; i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (i > 0 && ((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.'));
            if (!ok) {
                return null;
            }
        }
        return s.substring(0, colon);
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
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
