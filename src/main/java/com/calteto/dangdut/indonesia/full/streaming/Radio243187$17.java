/*
 * Shows dialog 2 for one audio item with only its station title and description, after removing
 * dialog 3 and clearing every track field.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio243187$17 implements Runnable {
    final Radio243187 radio;
    final AudioItem audioItem;

    Radio243187$17(Radio243187 paramMyActivity, AudioItem paramAudioItem) {
        this.radio = paramMyActivity;
        this.audioItem = paramAudioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio243187.access$5200(this.radio);
        // Unlike the track-info listener, this call runs before the fields are set and before
        // trackInfoShown is raised.
        Radio243187.access$5400(this.radio);
        this.radio.stationTitle = this.audioItem.title;
        this.radio.trackArtist = "";
        this.radio.trackTitle = "";
        this.radio.trackAlbum = "";
        this.radio.trackComment = "";
        this.radio.stationDescription = this.audioItem.description;
        Radio243187.access$5000(this.radio);
        this.radio.trackInfoShown = true;
        this.radio.showDialog(2);
    }
}
