package com.mivorio.dev455392.app612198;

/** The tags of an audio file, as AssetInfoTask and UrlInfoTask read them; any may be null. */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}
