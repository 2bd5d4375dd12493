/*
 * After a track-info lookup, fills the Radio243883 track-info fields, taking title and description
 * from the item and the rest from the result, then removes dialog 3 and shows dialog 2.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio243883$16 implements TrackInfoListener {
		final Radio243883 radio;
		final AudioItem item;
		
		Radio243883$16(Radio243883 r, AudioItem aItem) {
			radio = r;
			item = aItem;
		}
		
		@Override public final void onTrackInfo(TrackInfo trackInfo) {
			radio.removeDialog(3);
			radio.hideTrackInfo();
			radio.trackInfoTitle = item.title;
			// A null result blanks artist, album and year, so no values from an earlier track
			// remain.
			if (trackInfo != null) {
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			// The shoutcast field is cleared whether or not track info arrived.
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.showTrackInfo();
			radio.showingTrackInfo = true;
			radio.prepareTrackInfoDialog();
			radio.showDialog(2);
		}
	}
