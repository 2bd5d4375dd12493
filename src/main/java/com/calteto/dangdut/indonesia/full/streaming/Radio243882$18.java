/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.widget.Toast;

final class Radio243882$18
 implements Runnable
{

    Radio243882$18(Radio243882 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio243882 radio;
}
