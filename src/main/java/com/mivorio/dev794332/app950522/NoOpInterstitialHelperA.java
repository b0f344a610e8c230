/*
 * Interstitial helper that does nothing. initializeInterstitial, isEnabled, showInterstitial and
 * isInterstitialLoaded each return false without using the activity, and getAdType reports
 * AdTypes.NONE.
 */
package com.mivorio.dev794332.app950522;

import android.app.Activity;

/**
 * NoOp interstitial helper.
 */
public final class NoOpInterstitialHelperA extends InterstitialHelperBase {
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
     * Empty, since this helper never creates anything to release.
     */
    @Override
    protected final void destroy() {
    }
}
