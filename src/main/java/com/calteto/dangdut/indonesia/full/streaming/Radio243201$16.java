/*
 * When track info arrives for one AudioItem, it dismisses dialog 3, fills the activity's trackInfo
 * fields and opens dialog 2. The title and description always come from the item, and the
 * shoutcast field is always cleared. A null result blanks the artist, album and year instead of
 * leaving their old values.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio243201$16 implements TrackInfoListener {
	final Radio243201 this$0;
	final AudioItem val$item;

	Radio243201$16(Radio243201 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Radio243201.access$5200(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio243201.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio243201.access$5400(this.this$0);
		this.this$0.showDialog(2);
	}
}
