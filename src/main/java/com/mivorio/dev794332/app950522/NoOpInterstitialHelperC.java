/*
 * Interstitial helper with no behavior. initializeInterstitial, isEnabled, showInterstitial and
 * isInterstitialLoaded each return false without touching the activity, and getAdType reports
 * AdTypes.NONE.
 */
package com.mivorio.dev794332.app950522;

import android.app.Activity;

/**
 * NoOp interstitial helper.
 */
public final class NoOpInterstitialHelperC extends InterstitialHelperBase {
    @Override
    protected final boolean initializeInterstitial(Activity activity) {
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

    @Override
    protected final boolean showInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isInterstitialLoaded() {
        return false;
    }

    /**
     * Left empty, since nothing is ever allocated that would need releasing.
     */
    @Override
    protected final void destroy() {
    }
}
