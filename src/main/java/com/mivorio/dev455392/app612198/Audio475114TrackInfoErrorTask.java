/*
 * The activity serves both as the owner of dialog 3 and as the Context for the long toast; unlike
 * the success paths, this leaves the lookup fields and dialog 2 untouched.
 */
package com.mivorio.dev455392.app612198;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a toast.
 */
final class Audio475114TrackInfoErrorTask implements Runnable {
        private final Audio475114 activity;

        Audio475114TrackInfoErrorTask(Audio475114 audio) {
            this.activity = audio;
        }

        @Override
        public void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
