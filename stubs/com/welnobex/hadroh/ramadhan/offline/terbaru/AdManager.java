// Plain stand-in for the outside ad service. Ads are not rebuilt in this project:
// no ad is loaded, and the ad container stays empty and hidden.
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

class AdManager {

    static void loadAd(Activity activity, LinearLayout container) {
        if (container != null)
            container.setVisibility(View.GONE);
    }

    static void refresh() {
    }
}
