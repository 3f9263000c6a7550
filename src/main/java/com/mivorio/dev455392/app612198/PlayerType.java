package com.mivorio.dev455392.app612198;

/** How AudioService plays a page's tracks; pages and service pass it as its ordinal (PLAYER_TYPE). */
public enum PlayerType {
    STREAM
}
