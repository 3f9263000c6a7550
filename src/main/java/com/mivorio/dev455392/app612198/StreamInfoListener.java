/*
 * Passes a stream info task's outcome for one item to the Audio475138 instance: a result goes to
 * onTrackInfoLoaded with that item, and errors may only record the failing URL.
 */
package com.mivorio.dev455392.app612198;

final class StreamInfoListener implements StreamInfoTask.ResultListener {

    final Audio475138 audio;
    final AudioItem item;

    StreamInfoListener(final Audio475138 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackData trackData) {
        audio.onTrackInfoLoaded(item, trackData);
    }

    @Override
    public final void onError(String url, int errCode) {
        // Only these two errors keep the url. Other errors are ignored.
        if (errCode == StreamInfoTask.ERROR_NOT_STATISTICS
                || errCode == StreamInfoTask.ERROR_BAD_URL) {
            audio.lastBadHtml = url;
        }
    }
}
