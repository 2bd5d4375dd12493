package com.calteto.dangdut.indonesia.full.streaming;

import android.widget.Toast;

/**
 * Runnable task to let the user know that the track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {
	final Radio243192 owner;

	TrackInfoErrorTask(final Radio243192 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed as on the success paths, but a toast is shown instead of dialog 2.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
