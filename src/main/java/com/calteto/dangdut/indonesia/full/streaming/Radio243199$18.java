/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.widget.Toast;

final class Radio243199$18 implements Runnable {
   final Radio243199 owner;

   Radio243199$18(Radio243199 radio) {
      this.owner = radio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
