/*
 * Receives the result of resolving a stream for the item captured at construction, and passes a
 * resolved stream with that item to the radio's _playItem.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio243200$15 implements StreamResolver.PlaybackListener
    {

        final Radio243200 radio;
        final AudioItem item;

        @Override
        public final void onTrackResolved(StreamStatus stream)
        {
            radio._playItem(item, stream);
        }

        @Override
        public final void onResolveError(String err, int code)
        {
            // Only codes -3 and -1 store the error text in lastBadHtml; any other code is ignored.
            if(code == -3 || code == -1)
            {
                radio.lastBadHtml = err;
            }
        }

        Radio243200$15(Radio243200 radio1, AudioItem audioitem)
        {
            radio = radio1;
            item = audioitem;
        }
    }
