/*
 * Receives the TrackInfo loaded for one item and shows it in dialog 2, after removing dialog 3 and
 * clearing infoTask and pendingItem. Title and description always come from the item. Artist,
 * album and year come from trackInfo, or are blank when it is null. The shoutcast field is always
 * blanked.
 */
package com.mivorio.dev455392.app612198;

final class Audio475114TrackInfoCallback implements InfoCallback {
        private final Audio475114 activity;
        private final AudioItem item;

        Audio475114TrackInfoCallback(Audio475114 audio, AudioItem audioItem) {
            this.activity = audio;
            this.item = audioItem;
        }

        @Override
        public void onInfoLoaded(TrackInfo trackInfo) {
            this.activity.removeDialog(3);
            this.activity.infoTask = null;
            this.activity.pendingItem = null;
            this.activity.trackInfoTitle = this.item.title;
            // A null trackInfo still opens dialog 2, only with empty metadata fields.
            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }
