package com.mivorio.dev455392.app612198;

/**
 * Fills the activity's track info fields from item metadata and opens dialog 2 after removing
 * dialog 3.
 */
final class Audio475104$17 implements InfoCallback {
   final Audio475104 this$0;
   final AudioItem val$item;

   Audio475104$17(Audio475104 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onInfoLoaded(TrackInfo metadata) {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoLoader = null;
      this.this$0.pendingItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null result still shows the dialog, with empty artist, album and year instead of null.
      if (metadata != null) {
         this.this$0.trackInfoArtist = metadata.artist;
         this.this$0.trackInfoAlbum = metadata.album;
         this.this$0.trackInfoYear = metadata.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // Cleared on every call, so no value from an earlier track remains.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      // Set before showDialog(2) so the flag is already true when the dialog opens.
      this.this$0.showingTrackInfo = true;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showDialog(2);
   }
}
