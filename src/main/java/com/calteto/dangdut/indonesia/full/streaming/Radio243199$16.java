/*
 * Fills the owner's track-info fields when track info arrives for an AudioItem. It closes dialog
 * 3, resets the fields and takes the title and description from the item, and the artist, album
 * and year from trackInfo. When trackInfo is null, those three fields are set to empty strings,
 * and the Shoutcast field is always cleared. The views are refreshed before showingTrackInfo is
 * set, the controls are updated and dialog 2 is shown.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio243199$16 implements TrackInfoListener {
   final Radio243199 owner;
   final AudioItem item;

   Radio243199$16(Radio243199 radio, AudioItem item) {
      this.owner = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      this.owner.resetTrackInfo();
      Radio243199 radio = this.owner;
      String value = this.item.title;
      radio.trackInfoTitle = value;
      if(trackInfo != null) {
         radio = this.owner;
         value = trackInfo.artist;
         radio.trackInfoArtist = value;
         radio = this.owner;
         value = trackInfo.album;
         radio.trackInfoAlbum = value;
         radio = this.owner;
         value = trackInfo.year;
         radio.trackInfoYear = value;
      } else {
         radio = this.owner;
         radio.trackInfoArtist = "";
         radio = this.owner;
         radio.trackInfoAlbum = "";
         radio = this.owner;
         radio.trackInfoYear = "";
      }

      radio = this.owner;
      radio.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.refreshTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.updateTrackInfoControls();
      this.owner.showDialog(2);
   }
}
