/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.widget.Toast;

final class Radio243883$18 implements Runnable {
final Radio243883 radio;
		
		Radio243883$18(Radio243883 r) {
			radio = r;
		}
		
	@Override public final void run() {
					 radio.removeDialog(3);
					Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
 }
