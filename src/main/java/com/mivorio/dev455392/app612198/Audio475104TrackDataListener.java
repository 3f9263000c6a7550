package com.mivorio.dev455392.app612198;

/**
 * Track info callback for one item. A success goes to showTrackInfo.
 */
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
   public final void onError(String response, int errorCode) {
      // Only codes -3 and -1 (no statistics page at that URL) keep the URL; other failures are dropped.
      if (errorCode == -3 || errorCode == -1) {
         this.activity.lastBadHtml = response;
      }

   }
}
