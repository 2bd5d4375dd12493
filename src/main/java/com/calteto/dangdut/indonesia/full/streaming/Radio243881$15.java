/*
 * Forwards each stream status report for the audio item captured at construction to the owning
 * Radio243881 through access$3100. It also stores the response text in the owner's lastBadHtml
 * when the code is -3 or -1.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio243881$15
    implements LiveStreamInfoTask.PlaybackListener
{

    Radio243881$15(Radio243881 owner, AudioItem audioItem)
    {
        radio = owner;
        item = audioItem;
    }

    @Override
    public final void onStreamStatus(StreamStatus streamstatus)
    {
        // The item is passed along so the owner can tell which entry the status belongs to.
        Radio243881.access$3100(radio, item, streamstatus);
    }

    @Override
    public final void onResponse(String s, int i)
    {
        // Keep the text of the response for the failure codes
        if(i == -3 || i == -1)
        {
            radio.lastBadHtml = s;
        }
    }

    final Radio243881 radio;
    final AudioItem item;
}
