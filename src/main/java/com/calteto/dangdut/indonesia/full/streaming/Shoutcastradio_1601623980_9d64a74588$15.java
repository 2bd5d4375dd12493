/*
 * Playback callback bound to one AudioItem. Stream status changes are passed with that item to the
 * outer class's access$3100, and messages with code -3 or -1 are kept in lastErrorMessage.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Shoutcastradio_1601623980_9d64a74588$15 implements LiveStreamInfoTask.PlaybackListener
{
    final Shoutcastradio_1601623980_9d64a74588 this$0;
    final AudioItem val$item;

    Shoutcastradio_1601623980_9d64a74588$15( Shoutcastradio_1601623980_9d64a74588 shoutcastradio_1601623980_9d64a, AudioItem audioitem )
    {
        this$0 = shoutcastradio_1601623980_9d64a;
        val$item = audioitem;
    }

    @Override
    public final void onStreamStatus( StreamStatus streamstatus )
    {
        Shoutcastradio_1601623980_9d64a74588.access$3100( this$0, val$item, streamstatus );
    }

    @Override
    public final void onStreamMessage( String s, int i )
    {
        // Messages with any other code are dropped; a later matching message overwrites the
        // earlier one.
        switch ( i )
        {
        case -3:
        case -1:
            this$0.lastErrorMessage = s;
            break;
        }
    }

}
