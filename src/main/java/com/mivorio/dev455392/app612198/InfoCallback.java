package com.mivorio.dev455392.app612198;

/** Receives the tags an AssetInfoTask or UrlInfoTask read, on the main thread. */
interface InfoCallback {
    /** @param info the file's tags, or null when it has none or can't be read */
    void onInfoLoaded(TrackInfo info);
}
