/*
 * Fills Audio513567's track-info fields for an item without tags: title and description from the
 * item, artist, album, year and Shoutcast empty, scroll at 0, with the pending item and task
 * cleared.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

final class Audio513567_EmptyTrackInfoRunnable
  implements Runnable
{
  final Audio513567 activity;
  final AudioItem item;

  Audio513567_EmptyTrackInfoRunnable(Audio513567 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.pendingItem = null;
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // showDialog(2) comes last, after dialog 3 is removed and every field is set.
    this.activity.showDialog(2);
  }
}
