// Stand-in for the ad service, which is not rebuilt here: it has no ad ids.
package com.mivorio.dev455392.app612198;

import android.content.Context;

/** The ad id of a page. This stand-in has no ad units: every page gets 0. */
public class AdIdProvider {

    public static int getId(Context context) {
        return 0;
    }
}
