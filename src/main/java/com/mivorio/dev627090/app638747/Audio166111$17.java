package com.mivorio.dev627090.app638747;

final class Audio166111$17
   implements TrackInfoCallback
{
   final Audio166111 activity;
   final AudioItem track;
   
   Audio166111$17(Audio166111 activity, AudioItem track)
   {
      this.activity = activity;
      this.track = track;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      // Dialog 3 is removed before dialog 2 is shown.
      activity.removeDialog(3);
      Audio166111.access$5000(activity);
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
      Audio166111.access$4800(activity);
      activity.showingTrackInfo = true;
      Audio166111.access$5200(activity);
      activity.showDialog(2);
   }   
   
}
