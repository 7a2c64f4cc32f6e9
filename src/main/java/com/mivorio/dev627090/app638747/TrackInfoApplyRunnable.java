package com.mivorio.dev627090.app638747;

final class TrackInfoApplyRunnable
   implements Runnable
{
   final Audio166111 activity;
   final AudioItem track;
   
   TrackInfoApplyRunnable(Audio166111 activity, AudioItem track)
   {
      this.activity = activity;
      this.track = track;
   }
   
   @Override
   public final void run()
   {
      // This is the same path as Audio166111TrackInfoCallback but without metadata. Only the title and
      // description come from the track, and every other field is blanked.
      activity.removeDialog(3);
      activity.stopRefreshAnimation();
      activity.prepareTrackInfoDialog();
      activity.trackInfoTitle = track.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = track.description;
      activity.updateTrackInfoViews();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
