/*
 * Two lookups for the track grid: the adaptive-columns switch from the default shared preferences,
 * keyed by the pref_adaptive_columns string, and the reference width from resources.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * The settings screen's switch; on unless it was turned off.
     */
    static boolean useAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_adaptive_columns), true);
    }

    /**
     * The width in pixels that the base number of columns shares.
     */
    static int getReferenceWidth(Context context) {
        // getDimensionPixelSize converts to this screen's density and rounds to whole pixels.
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
