/*
 * Passes stream status for one AudioItem to the owning Radio243199's track display, and keeps the
 * HTML of errors with code -3 or -1 in owner.lastBadHtml.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio243199$15 implements LiveStreamInfoTask.PlaybackListener {
   final Radio243199 owner;
   final AudioItem item;

   Radio243199$15(Radio243199 radio, AudioItem item) {
      this.owner = radio;
      this.item = item;
   }

   @Override
   public final void onStatus(StreamStatus status) {
      this.owner.showTrackInfo(this.item, status);
   }

   @Override
   public final void onError(String html, int code) {
      if(code == -3 || code == -1) {
         this.owner.lastBadHtml = html;
      }

   }
}
