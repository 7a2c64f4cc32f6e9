/*
 * Delivers a finished track info lookup for one item to the activity. It closes dialog 3, fills
 * the track info fields from the item and the optional TrackInfo, and then opens dialog 2.
 */
package com.mivorio.dev627090.app638747;

final class Audio166110TrackInfoCallback
  implements TrackInfoCallback
{
  /**
   * Both references are fixed in the constructor. item supplies the title and description whatever
   * the lookup returns.
   */
  final Audio166110 activity;
  final AudioItem item;

  Audio166110TrackInfoCallback(Audio166110 audio, AudioItem item)
  {
    activity = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown below.
    this.activity.removeDialog(3);
    this.activity.stopRefreshAnimation();
    this.activity.trackInfoTitle = this.item.title;
    // A null trackInfo leaves artist, album and year as empty strings rather than null. Title and
    // description always come from the item.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is always cleared for this path.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    // prepareTrackInfoDialog comes after the fields and showingTrackInfo are set.
    // Audio166110EmptyTrackInfoRunnable calls it first instead.
    this.activity.prepareTrackInfoDialog();
    // All track info fields are set before showDialog(2) is called.
    this.activity.showDialog(2);
  }
}
