// Stand-in for the ad service, which is not rebuilt here.
package com.mivorio.dev455392.app612198;

/** Where on a page an ad goes. */
public class AdPlacement {

    public enum Placement {
        CONTENT
    }
}
