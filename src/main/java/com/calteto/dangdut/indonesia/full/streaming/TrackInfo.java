package com.calteto.dangdut.indonesia.full.streaming;

/**
 * The tags embedded in an audio file (title, artist, album, year); each may be null.
 */
final class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
