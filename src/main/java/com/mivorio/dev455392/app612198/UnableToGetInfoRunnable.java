/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev455392.app612198;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    final Audio475138 audio;

    UnableToGetInfoRunnable(final Audio475138 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
