/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.widget.Toast;

final class Shoutcastradio_1601623980_9d64a74588$18 implements Runnable
{
    final Shoutcastradio_1601623980_9d64a74588 this$0;

    Shoutcastradio_1601623980_9d64a74588$18( Shoutcastradio_1601623980_9d64a74588 shoutcastradio_1601623980_9d64a )
    {
        this$0 = shoutcastradio_1601623980_9d64a;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog( 3 );
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText( this$0, R.string.unable_to_get_track_info, 1 ).show();
    }
}
