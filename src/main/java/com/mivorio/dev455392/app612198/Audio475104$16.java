package com.mivorio.dev455392.app612198;

/**
 * Track info callback for one item. A success goes to showTrackInfo.
 */
final class Audio475104$16 implements StreamInfoTask.ResultListener {
   final Audio475104 this$0;
   final AudioItem val$item;

   Audio475104$16(Audio475104 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onResult(TrackData result) {
      this.this$0.showTrackInfo(this.val$item, result);
   }

   @Override
   public final void onError(String response, int errorCode) {
      // Only codes -3 and -1 (no statistics page at that URL) keep the URL; other failures are dropped.
      if (errorCode == -3 || errorCode == -1) {
         this.this$0.lastBadHtml = response;
      }

   }
}
