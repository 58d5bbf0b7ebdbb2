/*
 * Hands the outcome of a stream-metadata lookup for one item back to Audio513460; loaded metadata
 * goes straight to showTrackInfo.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

final class Audio513460_MetadataListener
implements UrlTrackInfoTask.PickerListener {
    final Audio513460 activity;
    final AudioItem item;

    Audio513460_MetadataListener(Audio513460 audio513460, AudioItem audioItem) {
        this.activity = audio513460;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int result) {
        // Only these two error codes record the url in lastBadHtml; every other code is ignored.
        if (result == UrlTrackInfoTask.ERROR_NOT_STATISTICS || result == UrlTrackInfoTask.ERROR_NO_ANSWER) {
            this.activity.lastBadHtml = url;
        }
    }
}
