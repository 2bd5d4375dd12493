/*
 * Relays live-stream status updates for one audio item to Radio243883, and keeps the returned HTML
 * only for error codes -3 and -1.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio243883$15 implements LiveStreamInfoTask.PlaybackListener { 
	final Radio243883 radio;
	final AudioItem item;
	
	Radio243883$15(Radio243883 r, AudioItem aItem) {
		radio = r;
		item = aItem;
	}
	
	@Override
	public final void onStatus(StreamStatus status) {
		radio.livestreamStatus(item, status);
	}

	@Override
	public final void onError(String html, int error) {
		// Other error codes are ignored, leaving lastBadHtml unchanged.
		if (error == -3 ||
				error == -1)
			radio.lastBadHtml = html;
	}
 }
