package com.mivorio.dev455392.app612198;

/**
 * Fills audio's track info from a lookup result for one item, then shows dialog 2.
 */
final class TrackInfoCallback implements InfoCallback {

    final Audio475138 audio;
    final AudioItem item;

    TrackInfoCallback(final Audio475138 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.stopTrackInfoRequest();
        audio.infoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";audio.infoAlbum = "";audio.infoYear = "";
        }

        // Artwork is always cleared, even when a result arrived.
        audio.infoArtwork = "";

        audio.infoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
