package com.calteto.dangdut.indonesia.full.streaming;

/**
 * Listener for an AudioItem being loaded asynchronously.
 */
final class TrackLoaderListener implements StreamLoader.PlaybackListener 
{
	final Radio243192 owner;

	final AudioItem item;

	TrackLoaderListener(final Radio243192 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStatusChanged(final StreamStatus status) {
		// The item is passed along so the owner knows which track the status belongs to.
		owner.handleStreamStatus(item, status);
	}

	// Keep the response body for playlist error codes -3 and -1
	@Override
	public final void onPlaylistError(final String html, final int playlistErrorCode) {
		// Only codes -3 and -1 replace lastBadHtml. For any other code the earlier value is kept.
		if (playlistErrorCode == -3 || playlistErrorCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
