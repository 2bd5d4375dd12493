/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.widget.Toast;

final class Radio243187$18 implements Runnable {
    final Radio243187 radio;

    Radio243187$18(Radio243187 paramMyActivity) {
        this.radio = paramMyActivity;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
