/*
 * Runnable for one AudioItem that shows dialog 2 with only the item's title and URL, leaving
 * artist, title, album and comment blank. Unlike the track-info callback, it calls access$5400
 * before the fields are filled rather than after.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Shoutcastradio_1601623980_9d64a74588$17 implements Runnable
{
    final Shoutcastradio_1601623980_9d64a74588 this$0;
    final AudioItem val$item;

    Shoutcastradio_1601623980_9d64a74588$17( Shoutcastradio_1601623980_9d64a74588 shoutcastradio_1601623980_9d64a, AudioItem audioitem )
    {
        this$0 = shoutcastradio_1601623980_9d64a;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog( 3 );
        Shoutcastradio_1601623980_9d64a74588.access$5200( this$0 );
        Shoutcastradio_1601623980_9d64a74588.access$5400( this$0 );
        this$0.infoStation = val$item.title;
        this$0.infoArtist = "";
        this$0.infoTitle = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoUrl = val$item.url;
        Shoutcastradio_1601623980_9d64a74588.access$5000( this$0 );
        this$0.infoReady = true;
        this$0.showDialog( 2 );
    }
}
