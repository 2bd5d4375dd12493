/*
 * Passes playback status for one audio item on to the activity and stores the error message for
 * two error codes only.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio243187$15 implements StreamConnection.PlaybackListener {
    final Radio243187 radio;
    final AudioItem audioItem;

    Radio243187$15(Radio243187 paramMyActivity, AudioItem paramAudioItem) {
        this.radio = paramMyActivity;
        this.audioItem = paramAudioItem;
    }

    @Override
    public final void onStatus(StreamStatus status) {
        Radio243187.access$3100(this.radio, this.audioItem, status);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 store the message; any other code returns without changing
        // streamErrorMessage.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this.radio.streamErrorMessage = errorMessage;
    }
}
