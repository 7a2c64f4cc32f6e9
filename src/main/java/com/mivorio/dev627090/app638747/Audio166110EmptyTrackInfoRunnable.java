/*
 * Shows the track info dialog for an item that has no track data, filling the activity's fields
 * from the item alone. It is a Runnable so the work can be posted and run later.
 */
package com.mivorio.dev627090.app638747;

final class Audio166110EmptyTrackInfoRunnable
  implements Runnable
{
  final Audio166110 activity;
  final AudioItem item;

  Audio166110EmptyTrackInfoRunnable(Audio166110 audio, AudioItem item)
  {
    activity = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This is the same sequence as onTrackInfo with no track data. Here prepareTrackInfoDialog
    // runs before the fields are set instead of after.
    this.activity.removeDialog(3);
    this.activity.stopRefreshAnimation();
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    // Artist, album, year and shoutcast are all left empty, and only the item's title and
    // description are shown.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    // showingTrackInfo is already true when showDialog(2) creates and prepares the dialog.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
