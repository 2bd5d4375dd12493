/*
 * Handles track info for one audio item by removing dialog 3, filling the activity's station and
 * track fields from the item and the received info, and then showing dialog 2.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio243187$16 implements TrackInfoListener {
    final Radio243187 radio;
    final AudioItem audioItem;

    Radio243187$16(Radio243187 paramMyActivity, AudioItem paramAudioItem) {
        this.radio = paramMyActivity;
        this.audioItem = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio243187.access$5200(this.radio);
        this.radio.stationTitle = this.audioItem.title;
        // A null trackInfo still leads to the dialog, with artist, title and album set to empty
        // strings.
        if (trackInfo != null) {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackTitle = trackInfo.title;
            this.radio.trackAlbum = trackInfo.album;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackTitle = "";
            this.radio.trackAlbum = "";
        }
        // trackComment is cleared whether or not info arrived.
        this.radio.trackComment = "";
        this.radio.stationDescription = this.audioItem.description;
        Radio243187.access$5000(this.radio);
        this.radio.trackInfoShown = true;
        Radio243187.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
