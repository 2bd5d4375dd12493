/*
 * Fills the owner's track-info fields when a track-info lookup for one audio item returns, then
 * shows the details. It first removes dialog 3 and calls access$5200, then calls access$5000. It
 * then sets showingTrackInfo, calls access$5400 and opens dialog 2.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio243881$16
    implements TrackInfoListener
{

    Radio243881$16(Radio243881 owner, AudioItem audioItem)
    {
        radio = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio243881.access$5200(radio);
        // Title and description always come from the item itself, whatever the lookup returned.
        radio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio243881.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio243881.access$5400(radio);
        radio.showDialog(2);
    }

    final Radio243881 radio;
    final AudioItem item;
}
