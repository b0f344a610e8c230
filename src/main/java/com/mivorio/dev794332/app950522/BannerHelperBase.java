/*
 * Declares what each ad network's banner helper provides: setup against an activity and a view, an
 * enabled flag, an ad type, and showing the banner in a container of a given width.
 */
package com.mivorio.dev794332.app950522;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Shows one ad network's banner in a screen's banner slot; AdConsent asks each in turn. */
abstract class BannerHelperBase {
    protected abstract boolean initializeBanner(Activity activity, View view);

    protected abstract boolean isEnabled();

    protected abstract int getAdType();

    public abstract boolean showBanner(Activity activity, ViewGroup bannerContainer, int availableWidth);
}
