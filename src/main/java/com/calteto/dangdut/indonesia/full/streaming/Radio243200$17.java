/*
 * Opens dialog 2 for one item without loaded details. After closing dialog 3, stopping the loader
 * and registering the receiver, it takes only the title and description from the item and blanks
 * every other trackInfo field.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio243200$17
    implements Runnable
{

    final Radio243200 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.cancelTrackInfoLoader();
        radio.registerTrackInfoReceiver();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.createTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio243200$17(Radio243200 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
