/*
 * Broadcast receiver that accepts any intent delivered to it and takes no action.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Nothing to do
	}
}
