/*
 * Copies the tags read for one item into Audio513460's track-info fields and shows dialog 2 once
 * dialog 3 is removed and the pending item and task are cleared.
 */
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
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves album, artist and year as empty strings rather than null.
        if (result != null) {
            this.activity.trackInfoAlbum = result.album;
            this.activity.trackInfoArtist = result.artist;
            this.activity.trackInfoYear = result.year;
        } else {
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoYear = "";
        }
        // The Shoutcast field is always emptied here, whatever the result, and the description
        // always comes from the item.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoTask = null;
        // showDialog(2) comes last, so it is called only after every field is set.
        this.activity.showDialog(2);
    }
}
