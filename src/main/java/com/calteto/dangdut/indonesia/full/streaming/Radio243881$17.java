/*
 * Shows the track-info dialog for one audio item using only its title and description, with every
 * other field set to empty. This matches the null-info path of Radio243881$16, except that
 * access$5400 runs here before the fields are set rather than after.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio243881$17
    implements Runnable
{

    Radio243881$17(Radio243881 owner, AudioItem audioItem)
    {
        radio = owner;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio243881.access$5200(radio);
        Radio243881.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio243881.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio243881 radio;
    final AudioItem item;
}
