package com.mivorio.dev455392.app612198;

/**
 * Shows the track info dialog using only the item's title and description, with every metadata
 * field emptied.
 */
final class Audio475104$18 implements Runnable {
   final Audio475104 this$0;
   final AudioItem val$item;

   Audio475104$18(Audio475104 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoLoader = null;
      this.this$0.pendingItem = null;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
