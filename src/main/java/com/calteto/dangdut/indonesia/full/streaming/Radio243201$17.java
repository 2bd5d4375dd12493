/*
 * Shows dialog 2 for one AudioItem with only the item's title and description, leaving the artist,
 * album, year and shoutcast fields empty. Unlike the track-info listener, it calls access$5400
 * before the fields are set, not after.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio243201$17 implements Runnable {
	final Radio243201 this$0;
	final AudioItem val$item;

	Radio243201$17(Radio243201 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Radio243201.access$5200(this.this$0);
		Radio243201.access$5400(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio243201.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
