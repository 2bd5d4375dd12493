/*
 * Shows track info for an item using only its title and description, blanking artist, album, year
 * and the shoutcast field.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio243883$17 implements Runnable {
		final Radio243883 radio;
		final AudioItem item;
		
		Radio243883$17(Radio243883 r, AudioItem aItem) {
			radio = r;
			item = aItem;
		}
		
		@Override public final void run() {
				radio.removeDialog(3);
				radio.hideTrackInfo();
				radio.prepareTrackInfoDialog();
				
				// Here the fields are filled after prepareTrackInfoDialog has run, whereas the
				// TrackInfoListener fills them before calling it.
				radio.trackInfoTitle = item.title;
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
				radio.trackInfoShoutcast = "";
				radio.trackInfoDescription = item.description;
				radio.showTrackInfo();
				radio.showingTrackInfo = true;
				radio.showDialog(2);		
		}
	}
