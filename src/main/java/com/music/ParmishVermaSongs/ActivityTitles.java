package com.music.ParmishVermaSongs;

import android.content.Context;

/**
 * Titles of the app's screens, as listed in activity_000_classes
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the screen at the index in activity_000_classes (its "class_activity_title"
     * string); -1, or a screen with no title, gives the app's name
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
