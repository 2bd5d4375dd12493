/*
 * Fills the radio's track-info fields for one audio item once track info arrives, then removes
 * dialog 3, sets showingTrackInfo and shows dialog 2.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio243882$16
 implements TrackInfoListener
{

    Radio243882$16(Radio243882 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio243882.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // When the track info is null, artist, album and year are set to empty strings rather than
        // null, while the title and description still come from the item.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path, whether or not track info was found.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio243882.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio243882.access$5400(radio);
        radio.showDialog(2);
    }

    final Radio243882 radio;
    final AudioItem item;
}
