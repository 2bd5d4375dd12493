/*
 * Handles loaded track details for one item on a Radio243200. It closes dialog 3 and stops the
 * loader, fills the radio's trackInfo fields from the item and the details, then builds and shows
 * dialog 2 with the receiver registered.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio243200$16 implements TrackInfoListener
    {

        final Radio243200 radio;
        final AudioItem item;

        @Override
        public final void onDetailsLoaded(TrackInfo info)
        {
            radio.removeDialog(3);
            radio.cancelTrackInfoLoader();
            radio.trackInfoTitle = item.title;
            if(info != null)
            {
                radio.trackInfoArtist = info.artist;
                radio.trackInfoAlbum = info.album;
                radio.trackInfoYear = info.year;
            } else
            {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.createTrackInfoDialog();
            radio.showingTrackInfo = true;
            radio.registerTrackInfoReceiver();
            radio.showDialog(2);
        }

        Radio243200$16(Radio243200 radio1, AudioItem audioitem)
        {
            radio = radio1;
            item = audioitem;
        }
    }
