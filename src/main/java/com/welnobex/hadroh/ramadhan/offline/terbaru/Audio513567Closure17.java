package com.welnobex.hadroh.ramadhan.offline.terbaru;

final class Audio513567Closure17
  implements ResultCallback
{
  final Audio513567 activity;
  final AudioItem item;

  Audio513567Closure17(Audio513567 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ResultInfo result)
  {
    this.activity.removeDialog(3);
    Audio513567.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (result != null)
    {
      this.activity.trackInfoArtist = result.artist;
      this.activity.trackInfoAlbum = result.album;
      this.activity.trackInfoYear = result.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio513567.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio513567.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
