package com.mivorio.dev455392.app612198;

import android.widget.Toast;

final class Audio475104$19 implements Runnable {
   final Audio475104 this$0;

   Audio475104$19(Audio475104 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay over the
      // message.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
