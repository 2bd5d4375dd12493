package com.calteto.dangdut.indonesia.full.streaming;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's podcast player settings, kept in SharedPreferences.
 */
public final class PodcastPreferences {
    private static final String PREFERENCES = "com.calteto.dangdut.indonesia.full.streaming.PodcastPreferences";
    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The chosen player type; STREAM when none (or an unknown one) is stored. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String name = preferences.getString(PLAYER_TYPE, null);
        if (name != null) {
            try {
                return PlayerType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // a value stored by another version: fall back to the default
            }
        }
        return PlayerType.STREAM;
    }
}
