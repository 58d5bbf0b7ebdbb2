/*
 * Hands the outcome of a stream-metadata lookup for one item back to Audio513567; loaded metadata
 * goes straight to showTrackInfo.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

final class Audio513567_MetadataListener
  implements UrlTrackInfoTask.PickerListener
{
  final Audio513567 activity;
  final AudioItem item;

  Audio513567_MetadataListener(Audio513567 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(StreamMetadata info)
  {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Any code other than these two returns without a change; only these record the url in
    // lastBadHtml.
    if ((code != UrlTrackInfoTask.ERROR_NOT_STATISTICS) && (code != UrlTrackInfoTask.ERROR_NO_ANSWER))
      return;
    this.activity.lastBadHtml = url;
  }
}
