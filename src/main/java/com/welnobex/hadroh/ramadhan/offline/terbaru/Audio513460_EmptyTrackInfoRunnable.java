/*
 * Fills Audio513460's track-info fields for an item without tags: title and description come from
 * the item, every tag field is emptied, the scroll resets to 0, and the pending item and task are
 * cleared.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

final class Audio513460_EmptyTrackInfoRunnable
implements Runnable {
    final Audio513460 activity;
    final AudioItem item;

    Audio513460_EmptyTrackInfoRunnable(Audio513460 audio513460, AudioItem audioItem) {
        this.activity = audio513460;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // showDialog(2) comes last, after dialog 3 is removed and every field is set.
        this.activity.showDialog(2);
    }
}
