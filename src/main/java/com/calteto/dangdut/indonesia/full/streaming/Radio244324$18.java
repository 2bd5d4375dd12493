/*
 * As a Runnable, removes dialog 3 and shows the unable_to_get_track_info string as a long toast on
 * the activity.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.widget.Toast;

final class Radio244324$18 implements Runnable {
	Radio244324$18 (Radio244324 instance) {
		this.outer = instance;
	}

	final Radio244324 outer;
	
	@Override
	public final void run() {
		Radio244324 activity = outer;
		
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
