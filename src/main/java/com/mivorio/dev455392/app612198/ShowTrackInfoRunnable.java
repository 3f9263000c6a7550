package com.mivorio.dev455392.app612198;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and the stream
 * block are blanked.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio475138 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio475138 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.trackInfoItem = null;
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
