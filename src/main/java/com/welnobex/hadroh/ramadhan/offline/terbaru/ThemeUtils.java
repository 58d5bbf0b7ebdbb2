package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

// Theme lookups for the player controls and the track grid.
final class ThemeUtils {

    // Width in dp of the screen the requested column count is designed for (a typical phone).
    private static final int BASE_WIDTH_DP = 360;

    private ThemeUtils() {
    }

    // Resource id (e.g. a style) a theme attribute points to; 0 when unset.
    static int getThemeResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    // Text colours of a style, read by getPrimaryTextColor / getSecondaryTextColor (each recycles it).
    static TypedArray obtainThemeStyle(Context context, int styleRes) {
        // attribute ids ascending, as obtainStyledAttributes requires
        return context.obtainStyledAttributes(styleRes,
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    }

    static int getPrimaryTextColor(TypedArray style) {
        int color = style.getColor(0, Color.BLACK);
        style.recycle();
        return color;
    }

    static int getSecondaryTextColor(TypedArray style, int fallback) {
        int color = style.getColor(1, fallback);
        style.recycle();
        return color;
    }

    // Colour value of a theme attribute; 0 when unset.
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    // ColumnGridLayoutManager widens its requested column count on screens wider than the base width.
    static boolean isAdaptiveColumns(Context context) {
        return true;
    }

    static int getBaseWidth(Context context) {
        return Math.round(BASE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
