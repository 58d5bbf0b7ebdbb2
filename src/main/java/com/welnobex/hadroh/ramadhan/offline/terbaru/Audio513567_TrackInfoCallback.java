/*
 * Copies the tags read for one item into Audio513567's track-info fields and shows dialog 2 once
 * dialog 3 is removed and the pending item and task are cleared.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

final class Audio513567_TrackInfoCallback
  implements ResultCallback
{
  final Audio513567 activity;
  final AudioItem item;

  Audio513567_TrackInfoCallback(Audio513567 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ResultInfo result)
  {
    this.activity.removeDialog(3);
    this.activity.pendingItem = null;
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
    // The Shoutcast field is always emptied here, whatever the result, and the description always
    // comes from the item.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.trackInfoTask = null;
    // showDialog(2) comes last, so it is called only after every field is set.
    this.activity.showDialog(2);
  }
}
