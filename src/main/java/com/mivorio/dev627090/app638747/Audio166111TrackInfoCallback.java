/*
 * Receives a finished track info lookup for one track. It fills the Audio166111 activity's track
 * info fields from the track and the optional TrackInfo, then shows dialog 2, with title and
 * description always taken from the track.
 */
package com.mivorio.dev627090.app638747;

final class Audio166111TrackInfoCallback
   implements TrackInfoCallback
{
   final Audio166111 activity;
   final AudioItem track;
   
   Audio166111TrackInfoCallback(Audio166111 activity, AudioItem track)
   {
      this.activity = activity;
      this.track = track;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      // Dialog 3 is removed before dialog 2 is shown.
      activity.removeDialog(3);
      activity.stopRefreshAnimation();
      activity.trackInfoTitle = track.title;
      // A null trackInfo blanks artist, album and year, so values from an earlier track are not
      // shown.
      if (trackInfo != null)
      {
         activity.trackInfoArtist = trackInfo.artist;
         activity.trackInfoAlbum = trackInfo.album;
         activity.trackInfoYear = trackInfo.year;
      } else
      {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      // Always cleared, whatever trackInfo holds.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = track.description;
      activity.updateTrackInfoViews();
      // The flag and prepareTrackInfoDialog follow the field writes, so dialog 2 opens on a
      // complete set of values.
      activity.showingTrackInfo = true;
      activity.prepareTrackInfoDialog();
      activity.showDialog(2);
   }   
   
}
