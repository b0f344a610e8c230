// Stand-in for the AdMob SDK's InterstitialAd (the ad service is not part of this app): it loads and shows nothing real.
// A load succeeds and reports onAdLoaded; show() reports opened, and closed once the ad has been on screen for a second.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    /** How long a shown ad stays on screen before the user closes it. */
    public static final long SHOWN_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private AdRequest request;
    private boolean loaded;

    /**
     * The context is ignored in this stub, whereas the SDK's ad keeps it to open the activity that
     * shows the ad.
     */
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
        handler.post(() -> {
            loaded = true;
            if (listener != null) listener.onAdLoaded();
        });
    }

    /** The request of the last load. */
    public AdRequest getRequest() {
        return request;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        handler.post(() -> {
            if (listener != null) listener.onAdOpened();
        });
        handler.postDelayed(() -> {
            if (listener != null) listener.onAdClosed();
        }, SHOWN_MILLIS);
    }
}
