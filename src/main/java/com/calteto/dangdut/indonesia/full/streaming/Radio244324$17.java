/*
 * Shows track info dialog 2 with only the item's title and description, leaving artist, album,
 * year and the shoutcast field empty. Before that it removes dialog 3 and calls the activity's
 * access helpers, and it runs as a Runnable.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio244324$17 implements Runnable {
	Radio244324$17 (Radio244324 instance, AudioItem item) {
		this.outer = instance;
		this.item = item;
	}

	final Radio244324 outer;
	final AudioItem item;
	
	@Override
	public final void run() {
		Radio244324 activity = outer;
		
		activity.removeDialog(3);
		Radio244324.access$5200(outer);
		Radio244324.access$5400(outer);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist ="";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio244324.access$5000(outer);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
