/*
 * Fills the track info fields of the Audio475138 instance from a loaded TrackInfo and the item's
 * title and description, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev455392.app612198;

final class TrackInfoCallback implements InfoCallback {

    final Audio475138 audio;
    final AudioItem item;

    TrackInfoCallback(final Audio475138 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so dialog 2 still opens with the item's own
        // title and description.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";audio.trackInfoAlbum = "";audio.trackInfoYear = "";
        }

        // The stream block is always cleared, even when a result arrived.
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
}
