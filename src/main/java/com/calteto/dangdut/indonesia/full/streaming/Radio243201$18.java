/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info message as a toast. The duration value
 * 1 equals Toast.LENGTH_LONG.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.widget.Toast;

final class Radio243201$18 implements Runnable {
	final Radio243201 this$0;

	Radio243201$18(Radio243201 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
