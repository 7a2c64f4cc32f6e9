package com.mivorio.dev627090.app638747;

final class Audio166110TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio166110 this$0;
  final AudioItem val$item;

  Audio166110TrackInfoCallback(Audio166110 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown below.
    this.this$0.removeDialog(3);
    this.this$0.stopRefreshAnimation();
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null trackInfo leaves artist, album and year as empty strings rather than null. Title and
    // description always come from the item.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The shoutcast field is always cleared for this path.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    // All track info fields are set before showDialog(2) is called.
    this.this$0.showDialog(2);
  }
}
