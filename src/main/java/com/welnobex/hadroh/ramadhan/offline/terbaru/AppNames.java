/*
 * Looks up the application label's string resource, using R.string.app_name when the label
 * resource is 0, and loads its text.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.content.Context;

final class AppNames {

    private AppNames() {
    }

    // The string resource of the application label.
    static int getAppNameResId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
