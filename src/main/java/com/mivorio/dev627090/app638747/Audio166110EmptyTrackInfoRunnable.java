package com.mivorio.dev627090.app638747;

final class Audio166110EmptyTrackInfoRunnable
  implements Runnable
{
  final Audio166110 this$0;
  final AudioItem val$item;

  Audio166110EmptyTrackInfoRunnable(Audio166110 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    // This is the same sequence as onTrackInfo with no track data. Here prepareTrackInfoDialog
    // runs before the fields are set instead of after.
    this.this$0.removeDialog(3);
    this.this$0.stopRefreshAnimation();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    // Artist, album, year and shoutcast are all left empty, and only the item's title and
    // description are shown.
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
