/*
 * Banner helper with no behavior. initializeBanner, isEnabled and showBanner each return false and
 * leave their arguments untouched, and getAdType reports AdTypes.NONE.
 */
package com.mivorio.dev794332.app950522;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerHelperC extends BannerHelperBase {
    @Override
    protected final boolean initializeBanner(Activity activity, View view) {
        return false;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdTypes.NONE;
    }

    /**
     * availableWidth plays no part, and bannerContainer is left unchanged.
     */
    @Override
    public final boolean showBanner(Activity activity, ViewGroup bannerContainer, int availableWidth) {
        return false;
    }
}
