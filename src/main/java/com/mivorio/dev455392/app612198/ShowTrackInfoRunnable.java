package com.mivorio.dev455392.app612198;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and artwork are
 * blanked.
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
        audio.stopTrackInfoRequest();
        audio.prepareTrackInfoDialog();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoArtwork = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
