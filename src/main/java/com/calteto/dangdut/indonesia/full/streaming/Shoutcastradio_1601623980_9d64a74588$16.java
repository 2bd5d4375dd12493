/*
 * Track-info callback for one AudioItem that fills the outer class's info fields and then shows
 * dialog 2. It first removes dialog 3 and calls access$5200. It then copies the station title and
 * URL from the captured item and takes artist, title and album from the track info. The fields and
 * infoReady are all set before showDialog(2) runs.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Shoutcastradio_1601623980_9d64a74588$16 implements TrackInfoListener
{
    final Shoutcastradio_1601623980_9d64a74588 this$0;
    final AudioItem val$item;

    Shoutcastradio_1601623980_9d64a74588$16( Shoutcastradio_1601623980_9d64a74588 shoutcastradio_1601623980_9d64a, AudioItem audioitem )
    {
        this$0 = shoutcastradio_1601623980_9d64a;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackinfo )
    {
        this$0.removeDialog( 3 );
        Shoutcastradio_1601623980_9d64a74588.access$5200( this$0 );
        this$0.infoStation = val$item.title;
        // A null result blanks artist, title and album rather than keeping values from an earlier
        // item.
        if ( trackinfo != null )
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoTitle = trackinfo.title;
            this$0.infoAlbum = trackinfo.album;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoTitle = "";
            this$0.infoAlbum = "";
        }
        this$0.infoComment = "";
        this$0.infoUrl = val$item.url;
        Shoutcastradio_1601623980_9d64a74588.access$5000( this$0 );
        this$0.infoReady = true;
        Shoutcastradio_1601623980_9d64a74588.access$5400( this$0 );
        this$0.showDialog( 2 );
    }
}
