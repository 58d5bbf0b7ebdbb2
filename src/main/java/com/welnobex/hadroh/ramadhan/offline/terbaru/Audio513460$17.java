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
        this.activity.trackInfoTitle = this.item.title;
        if (result != null) {
            this.activity.trackInfoAlbum = result.album;
            this.activity.trackInfoArtist = result.artist;
            this.activity.trackInfoYear = result.year;
        } else {
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoYear = "";
        }
        Audio513460 audio513460 = this.activity;
        audio513460.trackInfoShoutcast = "";
        audio513460.trackInfoDescription = this.item.description;
        Audio513460.refreshTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Audio513460.prepareTrackDialog(this.activity);
        this.activity.showDialog(2);
    }
}
