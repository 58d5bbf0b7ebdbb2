package com.welnobex.hadroh.ramadhan.offline.terbaru;

final class Audio513460_TrackInfoCallback
implements ResultCallback {
    final Audio513460 activity;
    final AudioItem item;

    Audio513460_TrackInfoCallback(Audio513460 audio513460, AudioItem audioItem) {
        this.activity = audio513460;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ResultInfo result) {
        this.activity.removeDialog(3);
        Audio513460.resetTrackState(this.activity);
        this.activity.trackName = this.item.title;
        if (result != null) {
            this.activity.album = result.album;
            this.activity.artist = result.artist;
            this.activity.genre = result.genre;
        } else {
            this.activity.album = "";
            this.activity.artist = "";
            this.activity.genre = "";
        }
        Audio513460 audio513460 = this.activity;
        audio513460.subtitle = "";
        audio513460.trackUrl = this.item.url;
        Audio513460.refreshTrackInfo(this.activity);
        this.activity.infoReady = true;
        Audio513460.prepareTrackDialog(this.activity);
        this.activity.showDialog(2);
    }
}
