package com.mivorio.dev455392.app612198;

/**
 * Passes fetched track data to the activity for the item given at construction.
 */
final class Audio475114TrackDataListener implements StreamInfoTask.ResultListener {
        private final Audio475114 activity;
        private final AudioItem item;

        Audio475114TrackDataListener(Audio475114 audio, AudioItem audioItem) {
            this.activity = audio;
            this.item = audioItem;
        }

        @Override
        public void onResult(TrackData result) {
            this.activity.showTrackInfo(this.item, result);
        }

        @Override
        public void onError(String url, int errorCode) {
            // Only these two error codes keep the stream's url,
            // so it is not asked again; any other failure is ignored.
            if (errorCode == StreamInfoTask.ERROR_NOT_STATISTICS || errorCode == StreamInfoTask.ERROR_BAD_URL) {
                this.activity.lastBadHtml = url;
            }
        }
    }
