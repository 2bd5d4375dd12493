/*
 * Fills the owner's track-info fields from the item's title and description and clears the artist,
 * album, year and shoutcast fields before showing dialog 2.
 */
package com.calteto.dangdut.indonesia.full.streaming;

/**
 * Runnable task to display track basic info.
 */
final class ShowTrackInfoTask implements Runnable 
{
	final Radio243192 owner;

	final AudioItem item;

	ShowTrackInfoTask(final Radio243192 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and the track-info state reset before the new values are written.
		owner.removeDialog(3);
		owner.resetTrackInfoTability();
		owner.removePlayerControlsDelayed();

		// Populate data structures
		owner.trackInfoTitle = item.title;

		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.adjustTrackInfoTability();

		// Show track info
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
