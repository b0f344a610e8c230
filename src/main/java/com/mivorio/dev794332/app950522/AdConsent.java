/*
 * Chooses which ad helper serves the banner slot and the interstitial, and reads the stored
 * consent flag. Banner helpers are built fresh on each call and the first one that is enabled,
 * initializes and shows wins. Interstitial state is shared statically: a helper list built once,
 * the current helper, and a weak reference to the last activity. load, show and refresh use that
 * state, and so do the closed and failed callbacks. loadInterstitial must run before
 * showInterstitial can return true. A close reloads with the same helper, and a failure moves on
 * to the next helper in the list.
 */
package com.mivorio.dev794332.app950522;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/**
 * The app's ads: the banner in a screen's ad slot, and the interstitials the base activity loads
 * when a screen asks (onDelayedAdLoad) and shows when the user leaves it. Ads are personalized
 * only with the consent the app stores.
 */
final class AdConsent {

    /**
     * Private preferences file and key that hold the consent; when the key is absent, ads are
     * treated as not personalized.
     */
    private static final String PREFERENCES = "AdConsent";
    private static final String PERSONALIZED = "personalized";

    /** The interstitial helpers in the order they are tried; null until the first load. */
    private static List<InterstitialHelperBase> interstitials;
    /**
     * The helper loading or holding an interstitial; null when no helper from the start index
     * initialized, or when the last helper in the list failed.
     */
    private static InterstitialHelperBase interstitial;
    /**
     * A weak reference does not keep a finished activity alive; callbacks that find it cleared do
     * nothing.
     */
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);

    private AdConsent() {}

    /**
     * Returns false until something writes true under the key.
     */
    static boolean canShowPersonalizedAds() {
        return MivorioApplication.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(PERSONALIZED, false);
    }

    /** Shows the first enabled banner in the slot; with none, the slot takes no room. */
    static void loadBanner(Activity activity, LinearLayout bannerSlot) {
        if (bannerSlot == null) return;
        // The list order is the priority order, and new helper objects are made on every call.
        for (BannerHelperBase banner : Arrays.asList(new NoOpBannerHelperA(), new NoOpBannerHelperB(),
                new NoOpBannerHelperC(), new NoOpBannerHelperD())) {
            // Thanks to short-circuiting, a disabled helper is never initialized, and a helper
            // that initializes but fails to show lets the next one try; the width passed is the
            // screen width in pixels.
            if (banner.isEnabled() && banner.initializeBanner(activity, bannerSlot)
                    && banner.showBanner(activity, bannerSlot, activity.getResources().getDisplayMetrics().widthPixels)) {
                bannerSlot.setVisibility(View.VISIBLE);
                return;
            }
        }
        // No helper showed, so leftover views from an earlier banner are cleared before the slot
        // collapses.
        bannerSlot.removeAllViews();
        bannerSlot.setVisibility(View.GONE);
    }

    /** Loads an interstitial with the first enabled helper, from the one in use onwards. */
    static void loadInterstitial(Activity activity) {
        // Recorded first, so later closed or failed callbacks reload on this activity.
        lastActivity = new WeakReference<>(activity);
        if (interstitials == null) {
            // Built only on the first call, with the AdMob helper first and its unit id read from
            // resources; the list cannot change size afterwards.
            interstitials = Arrays.asList(
                    new AdMobInterstitialHelper(activity.getString(R.string.admob_interstitial_unit_id)),
                    new NoOpInterstitialHelperA(), new NoOpInterstitialHelperB(), new NoOpInterstitialHelperC(),
                    new NoOpInterstitialHelperD(), new NoOpInterstitialHelperE());
        }
        // An ad that is already loaded is kept, so repeated calls do not replace it.
        if (interstitial != null && interstitial.isInterstitialLoaded()) return;
        // Resumes at the current helper, not at the top: after a failure moved interstitial to
        // index 2, helpers 0 and 1 are skipped.
        int start = interstitial != null ? interstitials.indexOf(interstitial) : 0;
        // Cleared first, so if no helper from start initializes, showInterstitial returns false.
        interstitial = null;
        for (InterstitialHelperBase helper : interstitials.subList(start, interstitials.size())) {
            // A true result only means loading began; the helper becomes current even before its
            // ad is loaded.
            if (helper.isEnabled() && helper.initializeInterstitial(activity)) {
                interstitial = helper;
                return;
            }
        }
    }

    /** Shows the loaded interstitial over the activity; false when none is loaded. */
    static boolean showInterstitial(Activity activity) {
        lastActivity = new WeakReference<>(activity);
        // Also returns false when the helper's own show call fails.
        return interstitial != null && interstitial.isInterstitialLoaded() && interstitial.showInterstitial(activity);
    }

    /** Loads a new interstitial where the last one was used up. */
    static void refresh() {
        Activity activity = lastActivity.get();
        // Does nothing when no helper is current, so after the whole list failed only a direct
        // loadInterstitial starts again from index 0.
        if (activity != null && interstitial != null && !interstitial.isInterstitialLoaded()) {
            loadInterstitial(activity);
        }
    }

    /** A shown ad is used up: the same helper loads the next one. */
    static void onInterstitialClosed(InterstitialHelperBase helper) {
        Activity activity = lastActivity.get();
        // A close reported by a helper that is no longer current is ignored.
        if (activity != null && helper == interstitial) helper.initializeInterstitial(activity);
    }

    /** A helper that could not load gives way to the next enabled one. */
    static void onInterstitialFailed(InterstitialHelperBase helper) {
        Activity activity = lastActivity.get();
        // Failures from stale helpers, or arriving before the list exists, are ignored.
        if (helper != interstitial || interstitials == null) return;
        // With six helpers, index 0 failing gives next 1, and loading resumes there; index 5
        // failing gives 6, which equals the size, so interstitial becomes null.
        int next = interstitials.indexOf(helper) + 1;
        interstitial = next < interstitials.size() ? interstitials.get(next) : null;
        // If the activity is gone, the next helper is only remembered, and a later
        // loadInterstitial starts from it.
        if (activity != null && interstitial != null) loadInterstitial(activity);
    }
}
