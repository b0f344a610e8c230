/*
 * Gets the app's title from the application's label resource id and resolves that id to a string.
 */
package com.mivorio.dev794332.app950522;

import android.content.Context;

/** The app's name, as the screens put it into shared text. */
final class AppInfo {

    private AppInfo() {}

    /** The app's label resource. */
    static int getTitleResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getTitle(Context context, int titleResId) {
        return context.getString(titleResId);
    }
}
