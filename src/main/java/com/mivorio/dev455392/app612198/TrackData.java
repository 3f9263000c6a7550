package com.mivorio.dev455392.app612198;

/**
 * A live stream's statistics, as its server's 7.html page gives them. empty() is the one shared
 * value for "no statistics"; the pages compare it by identity.
 */
class TrackData {
    private static final TrackData EMPTY = new TrackData("", 0, 0, 0, 0, 0, 0);

    private final String streamTitle;
    /** Non-zero when the stream's source is on air. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;

    TrackData(String streamTitle, int online, int currentListeners, int uniqueListeners,
              int peakListeners, int maxListeners, int bitrate) {
        this.streamTitle = streamTitle;
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    static TrackData empty() {
        return EMPTY;
    }

    /** The song now playing; "" when there is none. */
    String getStreamTitle() {
        return streamTitle;
    }
}
