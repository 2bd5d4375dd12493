package com.calteto.dangdut.indonesia.full.streaming;

/**
 * The status of a live stream, as a Shoutcast server's /7.html status line gives it:
 * current listeners, stream online (1 when a source is connected), peak, max and unique listeners,
 * bitrate (kbps) and the song title. empty() is the one "no status" instance; callers compare by
 * identity.
 */
final class StreamStatus {
    private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    StreamStatus(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }

    public static StreamStatus empty() {
        return EMPTY;
    }
}
