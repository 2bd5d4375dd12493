/*
 * Receives stream status for one AudioItem. Each status update is forwarded with that item to
 * Radio243201.access$3100. Only error codes -3 and -1 are kept, by storing the error text in
 * lastBadHtml; other codes are ignored.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio243201$15 implements StreamStatusFetcher.PlaybackListener {
	final Radio243201 this$0;
	final AudioItem val$item;

	Radio243201$15(Radio243201 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onStatus(StreamStatus streamStatus) {
		Radio243201.access$3100(this.this$0, this.val$item, streamStatus);
	}

	@Override
	public final void onError(String error, int code) {
		if (code == -3 || code == -1) {
			this.this$0.lastBadHtml = error;
		}
	}
}
