/*
 * Base for ad-network interstitial helpers: subclasses load, show and destroy ads, while this
 * class keeps static state, shared by all helpers, for pausing audio during an ad.
 * startListeningForPause registers a single receiver for the PAUSED broadcast. The receiver stores
 * the reported item while waitingForPausedBroadcast is set, and cleanupAudioOnDismiss unregisters
 * it. Close and failure events are forwarded to AdConsent together with the helper itself.
 */
package com.mivorio.dev794332.app950522;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Loads and shows one ad network's interstitials for AdConsent. While an ad shows, audio is
 * paused: the helper asks AudioService to pause and keeps the item the service reports paused, so
 * that it can be resumed when the ad closes.
 */
abstract class InterstitialHelperBase {

    /** The activity the ad is shown over, from showInterstitial until the ad closes. */
    static Context activityContext;
    /** Whether showInterstitial reached the audio service. */
    static boolean audioServiceRunning;
    /** True from showInterstitial until the service's PAUSED broadcast arrives. */
    static boolean waitingForPausedBroadcast;
    /** The item the service paused for the ad, to be resumed when it closes. */
    static AudioItem pausedAudioItem;
    /**
     * Must be set before startListeningForPause, which registers on it without a null check.
     */
    static LocalBroadcastManager broadcastManager;
    /**
     * Static, so at most one receiver is held across all helpers at a time.
     */
    private static BroadcastReceiver pauseReceiver;

    protected abstract boolean initializeInterstitial(Activity activity);

    protected abstract int getAdType();

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract boolean isEnabled();

    protected abstract boolean isInterstitialLoaded();

    protected abstract void destroy();

    /** Drops a loaded ad; helpers that hold none have nothing to drop. */
    protected void reset() {
    }

    /** Listens, on broadcastManager, for the item AudioService pauses in reply to PAUSE_IF_PLAYING. */
    void startListeningForPause() {
        // Unregisters any receiver left from an earlier ad, so repeated calls never leave two
        // receivers writing pausedAudioItem.
        cleanupAudioOnDismiss();
        pauseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the first PAUSED broadcast after the flag is set is kept; clearing the flag
                // makes later broadcasts leave pausedAudioItem alone.
                if (waitingForPausedBroadcast) {
                    pausedAudioItem = intent.getParcelableExtra("com.mivorio.dev794332.app950522.extra.AUDIO_ITEM");
                    waitingForPausedBroadcast = false;
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app950522.broadcast.PAUSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(pauseReceiver, filter);
    }

    /** Stops listening for PAUSED; the paused item stays for the caller to resume. */
    static void cleanupAudioOnDismiss() {
        // Touches the manager only when a receiver is registered and the manager is set; otherwise
        // it just clears the field.
        if (pauseReceiver != null && broadcastManager != null) broadcastManager.unregisterReceiver(pauseReceiver);
        pauseReceiver = null;
    }

    void onInterstitialClosed() {
        AdConsent.onInterstitialClosed(this);
    }

    void onInterstitialFailed() {
        AdConsent.onInterstitialFailed(this);
    }
}
