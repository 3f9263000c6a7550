package com.mivorio.dev455392.app612198;

import android.widget.Toast;

final class Audio475104TrackInfoErrorTask implements Runnable {
   final Audio475104 activity;

   Audio475104TrackInfoErrorTask(Audio475104 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(Audio475104.DIALOG_TRACK_INFO_PROGRESS);
      // Dialog 3 is removed first so it does not stay over the message.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
