package com.torvevio.jilljillala;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

final class LayoutUtils {

    private LayoutUtils() {
    }

    /**
     * The settings screen's auto-columns switch, on by default.
     */
    static boolean isAutoColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_auto_columns), true);
    }

    /**
     * Width in pixels that the grid's columns together should come closest to.
     */
    static int getReferenceGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_grid_width);
    }
}
