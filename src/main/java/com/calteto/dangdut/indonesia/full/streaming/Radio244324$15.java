package com.calteto.dangdut.indonesia.full.streaming;

/*
 * Passes stream status updates to the activity and keeps the response of
 * failed requests.
 */
final class Radio244324$15 implements LiveStreamInfoTask.PlaybackListener {
	Radio244324$15 (Radio244324 instance, AudioItem item) {
		this.outer = instance;
		this.item = item;
	}

	final Radio244324 outer;
	final AudioItem item;
	
	@Override
	public final void onStreamStatus(StreamStatus streamStatus) {
    	// Passes the status on with the item this listener was created for.
    	Radio244324.access$3100(this.outer, this.item, streamStatus);
    }

	@Override
	public final void onStreamError(String html, int errorCode) {
		// Only these two codes keep the response; other errors are dropped.
		if (errorCode == -3 || errorCode == -1) {
			this.outer.lastBadHtml = html;
		}
	}
}
