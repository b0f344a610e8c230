/*
 * Loads and shows an AdMob interstitial through the InterstitialHelperBase hooks, and pauses app
 * audio while the ad is on screen. initializeInterstitial creates a fresh ad, attaches a listener
 * and starts a load. showInterstitial displays the ad only once it has loaded. The listener's
 * close and failure callbacks clear the ad and report back to the base class. The audio handoff
 * uses static fields on InterstitialHelperBase: showInterstitial sets them before showing, and
 * onAdClosed reads and clears them afterward.
 */
package com.mivorio.dev794332.app950522;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public final class AdMobInterstitialHelper extends InterstitialHelperBase {
    private String adUnitId;

    /**
     * Null when no ad is held. Each initializeInterstitial call with an activity replaces it, and
     * close, failure, reset and destroy set it back to null.
     */
    InterstitialAd interstitialAd;

    public AdMobInterstitialHelper(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Registers each ID on the builder in list order and returns the same builder for chaining. A
     * null builder is returned as is, and an empty list adds nothing.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, java.util.List<String> devicesIds) {
        if (builder != null) {

            if (!devicesIds.isEmpty()) {
                for (int i = 0; i < devicesIds.size(); i++) {
                    builder.addTestDevice(devicesIds.get(i));
                }
            }
        }

        return builder;
    }

    private boolean isPoolAdUnit() {
        return "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);
    }

    /**
     * Builds a request that marks the fixed test devices. When AdConsent does not allow
     * personalized ads, it also attaches the non-personalized extra for the AdMob adapter; consent
     * is read again on every build.
     */
    private static AdRequest createAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        java.util.List<String> additionalDevices = java.util.Arrays.asList(new String[]{"C39203941AC786B976B85F06ACEB89BE", "5444FE11789FF7333B9F56DB9EC0C446",
                "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D",
                "622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92",
                "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E",
                "C59B8D0CED3705D8942A7832FB2A3C28"});
        builder = AdMobInterstitialHelper.addTestDevices(builder, additionalDevices);

        String ids = "";
        if (!ids.isEmpty()) {
            java.util.List<String> deviceIds = new java.util.ArrayList();
            String[] strings = "".split("\\s*,\\s*");
            java.util.List<String> deviceIds1 = !"".isEmpty() ? java.util.Arrays.asList(strings) : deviceIds;
            builder = AdMobInterstitialHelper.addTestDevices(builder, deviceIds1);
        }

        boolean personalized = AdConsent.canShowPersonalizedAds();
        if (!personalized) {
            // without consent only non-personalized ads are requested
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }

        return builder.build();
    }

    /**
     * Returns false only for a null activity. Otherwise it returns true as soon as a load is
     * requested, not when the load finishes, and the outcome arrives later through the listener.
     */
    @Override
    protected final boolean initializeInterstitial(Activity activity) {
        if (activity != null) {
            // The ad is bound to the application context rather than the activity. A just-created
            // ad has not loaded, so the request below is sent on each call.
            interstitialAd = new InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId(this.adUnitId);
            if (interstitialAd != null) {
                if (!interstitialAd.isLoaded()) {
                    AdRequest request = createAdRequest();
                    // The listener is attached before loadAd so the load callbacks reach it.
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public final void onAdClosed() {
                            // Dropping the closed ad makes isInterstitialLoaded and
                            // showInterstitial report false until initializeInterstitial loads
                            // another.
                            interstitialAd = null;
                            Context context = InterstitialHelperBase.activityContext;
                            // Audio is touched only when showInterstitial recorded an activity and
                            // the audio service actually started.
                            if (context != null && InterstitialHelperBase.audioServiceRunning) {
                                InterstitialHelperBase.cleanupAudioOnDismiss();
                                if (InterstitialHelperBase.pausedAudioItem != null) {
                                    // resume the audio item that was paused for the ad
                                    Intent intent = new Intent("com.mivorio.dev794332.app950522.audio.action.PLAY_IF_PAUSED",
                                            null, context, AudioService.class);
                                    intent.putExtra("com.mivorio.dev794332.app950522.extra.AUDIO_ITEM",
                                            InterstitialHelperBase.pausedAudioItem);
                                    context.startService(intent);
                                    // Cleared after sending, so a later close does not resume the
                                    // same item again.
                                    InterstitialHelperBase.pausedAudioItem = null;
                                } else {
                                    InterstitialHelperBase.waitingForPausedBroadcast = false;
                                }
                            }
                            // Cleared on every close, whether or not audio was handled.
                            InterstitialHelperBase.activityContext = null;

                            // The base class hears of the close only after the audio state above
                            // is settled.
                            onInterstitialClosed();
                        }

                        @Override
                        public final void onAdFailedToLoad(int errorCode) {
                            isPoolAdUnit();
                            // A failed ad is dropped so isInterstitialLoaded already reports false
                            // when the base class is told.
                            interstitialAd = null;
                            onInterstitialFailed();
                        }

                        @Override
                        public final void onAdLoaded() {
                            isPoolAdUnit();
                        }

                        @Override
                        public final void onAdOpened() {
                            isPoolAdUnit();
                        }
                    });
                    interstitialAd.loadAd(request);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdTypes.ADMOB;
    }

    /**
     * Returns false and leaves all shared state untouched unless the ad has finished loading.
     */
    @Override
    protected final boolean showInterstitial(Activity activity) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            broadcastManager = LocalBroadcastManager.getInstance(activity);
            activityContext = activity;
            // Listening starts before the pause request, so a PAUSED broadcast sent right away is
            // not missed.
            startListeningForPause();
            waitingForPausedBroadcast = true;

            // ask the audio service to pause playback while the ad is shown
            audioServiceRunning = activity.startService(new Intent("com.mivorio.dev794332.app950522.audio.action.PAUSE_IF_PLAYING",
                    null, activity, AudioService.class)) != null;

            // startService returns null when the service cannot be found. In that case the
            // listening state set above is undone, but the ad is still shown.
            if (!audioServiceRunning) {
                // without the service no PAUSED broadcast will arrive
                android.util.Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                activityContext = null;
                waitingForPausedBroadcast = false;
                cleanupAudioOnDismiss();
            }

            interstitialAd.show();

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected final boolean isEnabled() {
        return true;
    }

    @Override
    protected final boolean isInterstitialLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    /**
     * reset and destroy only drop the reference; the ad object itself gets no further calls.
     */
    @Override
    protected final void reset() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    @Override
    protected final void destroy() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }
}
