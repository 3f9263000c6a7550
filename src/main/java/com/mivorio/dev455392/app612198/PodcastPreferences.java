package com.mivorio.dev455392.app612198;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings. */
public class PodcastPreferences {

    /** The chosen player type, STREAM when none is set. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
