package com.brameto.lagugeishaoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the podcast settings from the app's default preferences.
 */
public class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    /**
     * The stored player type, or STREAM when none is stored or the stored name is unknown.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
