package com.calteto.dangdut.indonesia.full.streaming;

import android.content.Context;

/**
 * Gives the app's name, which a share falls back to when nothing plays.
 */
public final class ActivityIdProvider {
    private ActivityIdProvider() {
    }

    /**
     * @return the string resource of the app's label, or 0 if it has none
     */
    public static int getActivityId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int id) {
        if (id != 0) {
            return context.getString(id);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
