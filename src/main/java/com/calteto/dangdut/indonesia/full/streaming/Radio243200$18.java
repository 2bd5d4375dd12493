/*
 * Closes dialog 3 on the given Radio243200 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.widget.Toast;

final class Radio243200$18
    implements Runnable
{

    final Radio243200 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio243200$18(Radio243200 radio1)
    {
        radio = radio1;
    }
}
