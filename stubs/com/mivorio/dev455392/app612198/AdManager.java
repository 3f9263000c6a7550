// Stand-in for the ad service, which is not rebuilt here: it shows no ad.
package com.mivorio.dev455392.app612198;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Loads an ad into a page's ad container. This stand-in has no ads, so it folds the container away. */
public class AdManager {

    public static void loadAd(Activity activity, LinearLayout adLayout, AdPlacement.Placement placement) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Called when a page with a refreshable list comes back; with no ads there is nothing to re-arm. */
    public static void onActivityRestart() {
    }
}
