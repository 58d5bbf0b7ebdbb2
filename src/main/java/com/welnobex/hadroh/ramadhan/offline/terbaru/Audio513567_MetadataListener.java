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
  public final void onError(String message, int code)
  {
    if ((code != -3) && (code != -1))
      return;
    this.activity.lastBadHtml = message;
  }
}
