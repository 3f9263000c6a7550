/*
 * Handles a finished track-info load: closes the progress dialog, clears the activity's pending
 * load, fills its track-info fields from the item and any loaded metadata, then shows the
 * track-info dialog.
 */
package com.mivorio.dev455392.app612198;

final class Audio475104TrackInfoCallback implements InfoCallback {
   final Audio475104 activity;
   final AudioItem item;

   Audio475104TrackInfoCallback(Audio475104 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(TrackInfo metadata) {
      this.activity.removeDialog(Audio475104.DIALOG_TRACK_INFO_PROGRESS);
      this.activity.trackInfoLoader = null;
      this.activity.pendingItem = null;
      this.activity.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with empty artist, album and year.
      if (metadata != null) {
         this.activity.trackInfoArtist = metadata.artist;
         this.activity.trackInfoAlbum = metadata.album;
         this.activity.trackInfoYear = metadata.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.showingTrackInfo = true;
      // Each newly loaded track's info starts scrolled to the top.
      this.activity.trackInfoScrollY = 0;
      this.activity.showDialog(Audio475104.DIALOG_TRACK_INFO);
   }
}
