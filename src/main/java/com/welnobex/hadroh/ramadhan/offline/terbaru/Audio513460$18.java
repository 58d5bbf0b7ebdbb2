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
        Audio513460.resetTrackState(this.activity);
        Audio513460.prepareTrackDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        Audio513460 audio513460 = this.activity;
        audio513460.trackInfoAlbum = "";
        audio513460.trackInfoArtist = "";
        audio513460.trackInfoYear = "";
        audio513460.trackInfoShoutcast = "";
        audio513460.trackInfoDescription = this.item.description;
        Audio513460.refreshTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
