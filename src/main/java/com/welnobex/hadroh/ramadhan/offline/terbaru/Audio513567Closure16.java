package com.welnobex.hadroh.ramadhan.offline.terbaru;

final class Audio513567Closure16
  implements UrlTrackInfoTask.PickerListener
{
  final Audio513567 activity;
  final AudioItem item;

  Audio513567Closure16(Audio513567 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(StreamMetadata info)
  {
    Audio513567.access$3300(this.activity, this.item, info);
  }

  @Override
  public final void onError(String message, int code)
  {
    if ((code != -3) && (code != -1))
      return;
    this.activity.lastHtml = message;
  }
}
