/*
 * Shows the owner's track-info dialog with only the AudioItem's title and description, after
 * closing dialog 3 and clearing the other fields. Unlike the TrackInfoListener path,
 * updateTrackInfoControls runs before the fields are filled and before showingTrackInfo becomes
 * true.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio243199$17 implements Runnable {
   final Radio243199 owner;
   final AudioItem item;

   Radio243199$17(Radio243199 radio, AudioItem item) {
      this.owner = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.resetTrackInfo();
      this.owner.updateTrackInfoControls();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.refreshTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
