/*
 * Fills the owner's track-info fields when track details arrive and then shows dialog 2. The
 * artist, album and year come from trackInfo, and the title and description come from the item.
 */
package com.calteto.dangdut.indonesia.full.streaming;

/** Fills in and shows the track info once the track details are available. */
final class TrackDetailsCallback implements TrackInfoListener 
{
	final Radio243192 owner;

	final AudioItem item;

	TrackDetailsCallback(final Radio243192 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfoTability();

		// Populate data structures
		owner.trackInfoTitle = item.title;

		// A null trackInfo still shows the dialog, with blank artist, album and year fields.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.adjustTrackInfoTability();

		// Show track info
		owner.showingTrackInfo = true;
		owner.removePlayerControlsDelayed();
		owner.showDialog(2);
	}
}
