/*
 * Reads the stored player type from the private "PodcastPreferences" file, and falls back to
 * STREAM when none is stored.
 */
package com.mivorio.dev794332.app950522;

import android.content.Context;

/** The player settings the app stores. */
final class PodcastPreferences {

    private PodcastPreferences() {}

    static PlayerType getPlayerType(Context context) {
        // An enum's valueOf throws IllegalArgumentException if the stored name matches no
        // PlayerType constant.
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("playerType", PlayerType.STREAM.name()));
    }
}
