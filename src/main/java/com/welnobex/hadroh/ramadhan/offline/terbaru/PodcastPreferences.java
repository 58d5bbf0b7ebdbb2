package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    // There is no setting for the player, so it is always the streaming one.
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
