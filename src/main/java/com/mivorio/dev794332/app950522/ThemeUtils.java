/*
 * Offers stateless helpers that read colours and resource ids from the current theme and wrap a
 * context in another theme. It also derives a faded colour for inactive controls from the theme's
 * disabled alpha.
 */
package com.mivorio.dev794332.app950522;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and resources from a screen's theme. */
final class ThemeUtils {

    private ThemeUtils() {}

    /** The colour a theme attribute names. */
    static int resolveColor(Context context, int attr) {
        // Asks the theme for only this one attribute, so its value sits at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            // Returns 0, transparent black, when the attribute is unset.
            return values.getColor(0, 0);
        } finally {
            // Recycled in finally, so the array is given back even when getColor throws on a value
            // that is not a colour.
            values.recycle();
        }
    }

    /** The resource a theme attribute names; 0 when the theme has none. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references, so an attribute that points at another attribute
        // still yields the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Wraps the context so that views inflated from it use themeRes.
     */
    static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a theme: what reads well on its background. */
    static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour that shows a control as off beside one in the active colour: a faded copy. */
    static int getInactiveColor(Context context, int activeColor) {
        TypedValue alpha = new TypedValue();
        // Falls back to half opacity when the theme has no disabledAlpha.
        float disabledAlpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, alpha, true)
                ? alpha.getFloat() : 0.5f;
        // Replaces the colour's alpha rather than scaling it: with 0.5 the result has alpha 128,
        // whatever alpha the active colour had.
        return ColorUtils.setAlphaComponent(activeColor, Math.round(255 * disabledAlpha));
    }
}
