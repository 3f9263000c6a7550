package com.mivorio.dev455392.app612198;

/**
 * Passes fetched track data to the activity for the item given at construction.
 */
final class Audio475114TrackDataListener implements TrackDataFetcher.ResultListener {
        private final Audio475114 activity;
        private final AudioItem item;

        Audio475114TrackDataListener(Audio475114 audio, AudioItem audioItem) {
            this.activity = audio;
            this.item = audioItem;
        }

        @Override
        public void onResult(TrackData result) {
            this.activity.applyTrackData(this.item, result);
        }

        @Override
        public void onError(String error, int httpStatusCode) {
            // Only error codes -3 and -1 keep the error text; any other failure is ignored.
            if (httpStatusCode == -3 || httpStatusCode == -1) {
                this.activity.lastBad7Html = error;
            }
        }
    }
