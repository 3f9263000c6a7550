/*
 * Runs on the activity's side as a Runnable: it clears the loading state (progress dialog, loader,
 * pending item), writes the info fields the dialog reads, and then opens the dialog.
 */
package com.mivorio.dev455392.app612198;

/**
 * Shows the track info dialog using only the item's title and description, with every metadata
 * field emptied.
 */
final class Audio475104ShowItemInfoTask implements Runnable {
   final Audio475104 activity;
   final AudioItem item;

   Audio475104ShowItemInfoTask(Audio475104 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(Audio475104.DIALOG_TRACK_INFO_PROGRESS);
      this.activity.trackInfoLoader = null;
      this.activity.pendingItem = null;
      // Reset so the dialog opens at the top rather than at the previous track's scroll position.
      this.activity.trackInfoScrollY = 0;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(Audio475104.DIALOG_TRACK_INFO);
   }
}
