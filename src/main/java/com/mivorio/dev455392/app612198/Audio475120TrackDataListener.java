/*
 * Forwards a StreamInfoTask result for one item to the activity's showTrackInfoNow. On failure,
 * only ERROR_NOT_STATISTICS and ERROR_BAD_URL store the url in lastBadHtml; every other error code
 * is dropped without effect.
 */
package com.mivorio.dev455392.app612198;

final class Audio475120TrackDataListener implements StreamInfoTask.ResultListener {
        private final Audio475120 activity;
        private final AudioItem item;

        Audio475120TrackDataListener(Audio475120 audio, AudioItem audioItem) {
            this.activity = audio;
            this.item = audioItem;
        }

        @Override
        public void onResult(TrackData result) {
            this.activity.showTrackInfoNow(this.item, result);
        }

        @Override
        public void onError(String url, int errorCode) {
            if (errorCode == StreamInfoTask.ERROR_NOT_STATISTICS || errorCode == StreamInfoTask.ERROR_BAD_URL) {
                this.activity.lastBadHtml = url;
            }
        }
    }
