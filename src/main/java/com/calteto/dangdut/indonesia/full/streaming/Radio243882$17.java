/*
 * Shows one audio item using only its own title and description: the artist, album, year and
 * shoutcast fields are cleared, showingTrackInfo is set and dialog 2 is shown, as in the
 * track-info callback.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio243882$17
 implements Runnable
{

    Radio243882$17(Radio243882 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio243882.access$5200(radio);
        Radio243882.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio243882.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio243882 radio;
    final AudioItem item;
}
