/*
 * Forwards stream info results for one AudioItem to its Audio475104 activity: a success goes to
 * showTrackInfo along with the item, and some failures record the bad URL on the activity.
 */
package com.mivorio.dev455392.app612198;

final class Audio475104TrackDataListener implements StreamInfoTask.ResultListener {
   final Audio475104 activity;
   final AudioItem item;

   Audio475104TrackDataListener(Audio475104 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(TrackData result) {
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String url, int errorCode) {
      // Only a URL with no statistics page is kept; other failures are dropped.
      if (errorCode == StreamInfoTask.ERROR_NOT_STATISTICS || errorCode == StreamInfoTask.ERROR_BAD_URL) {
         this.activity.lastBadHtml = url;
      }

   }
}
