package com.calteto.dangdut.indonesia.full.streaming;

final class Radio244324$16 implements TrackInfoListener {
	Radio244324$16 (Radio244324 instance, AudioItem item) {
		this.outer = instance;
		this.item = item;
	}

	final Radio244324 outer;
	final AudioItem item;

	/**
	 * Fills the track info fields from the received info, or with empty
	 * values when there is none, and shows the track info dialog.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		Radio244324 activity = outer;
		// removeDialog discards the cached dialog so it is rebuilt rather than reused.
		activity.removeDialog(3);
		Radio244324.access$5200(outer);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			// Empty strings, not null, so the fields are always set when there is no info.
			activity.trackInfoArtist ="";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared; the received info never fills it.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio244324.access$5000(outer);
		activity.showingTrackInfo = true;
		Radio244324.access$5400(outer);
		// All fields are set before showDialog so the dialog is built from this track.
		activity.showDialog(2);

	}
}
