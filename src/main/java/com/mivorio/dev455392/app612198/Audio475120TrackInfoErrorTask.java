/*
 * Removes dialog 3 and shows unable_to_get_track_info as a long toast, with the activity as
 * Context; the lookup fields stay unchanged.
 */
package com.mivorio.dev455392.app612198;

import android.widget.Toast;

final class Audio475120TrackInfoErrorTask implements Runnable {
        private final Audio475120 activity;

        Audio475120TrackInfoErrorTask(Audio475120 audio) {
            this.activity = audio;
        }

        @Override
        public void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
