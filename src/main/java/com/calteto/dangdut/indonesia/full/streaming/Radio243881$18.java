/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.widget.Toast;

final class Radio243881$18
    implements Runnable
{

    Radio243881$18(Radio243881 owner)
    {
        radio = owner;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio243881 radio;
}
