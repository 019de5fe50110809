/*
 * Stand-in for the app's ad service (not rebuilt here): it shows no ads.
 */
package com.music.ParmishVermaSongs;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    /** Leaves the ad layout empty */
    static void attach(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    /** Does nothing */
    static void reload() {
    }
}
