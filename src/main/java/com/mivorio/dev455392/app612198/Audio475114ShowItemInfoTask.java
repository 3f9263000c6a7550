/*
 * Once run, it shows an item's details without fetched metadata: it removes dialog 3, clears the
 * activity's pending lookup state (infoTask and pendingItem), resets the scroll, fills the title
 * and description from the item with blank artist, album, year and shoutcast, and opens dialog 2.
 */
package com.mivorio.dev455392.app612198;

final class Audio475114ShowItemInfoTask implements Runnable {
        private final Audio475114 activity;
        private final AudioItem item;

        Audio475114ShowItemInfoTask(Audio475114 audio, AudioItem audioItem) {
            this.activity = audio;
            this.item = audioItem;
        }

        @Override
        public void run() {
            this.activity.removeDialog(3);
            this.activity.infoTask = null;
            this.activity.pendingItem = null;
            this.activity.trackInfoScrollY = 0;
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }
