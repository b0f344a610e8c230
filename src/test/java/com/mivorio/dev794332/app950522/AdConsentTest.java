/*
 * Robolectric tests of how interstitial and banner ads work with playback and stored consent.
 * setUp gives every shadowed media item a length of 60000 ms, installs a playlist on the service
 * and waits until an interstitial has loaded, so each test starts with one ad ready. The tests
 * show that ad, advance the main looper past its display time, and then check playback, the paused
 * item and the next ad request.
 */
package com.mivorio.dev794332.app950522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdConsentTest {

    /**
     * Prefix of the app's intent extra keys.
     */
    private static final String P = "com.mivorio.dev794332.app950522.";

    private Activity activity;
    private AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        service = Host.service(AudioService.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
        expander.key = "Audio509782/playlist";
        service.setPlaylist(expander.fromResources(activity, R.array.Audio509782_track_files, R.array.Audio509782_track_titles,
                R.array.Audio509782_track_descriptions, R.array.Audio509782_track_types).build());
        AdConsent.loadInterstitial(activity);
        // Every test needs an ad already loaded, because showInterstitial is asserted to return
        // true.
        Host.waitFor(() -> admob().isInterstitialLoaded());
    }

    private static AdMobInterstitialHelper admob() {
        // Read by reflection from a private static field of AdConsent, so renaming that field
        // breaks these tests.
        return ReflectionHelpers.getStaticField(AdConsent.class, "interstitial");
    }

    /** Shows the loaded ad and lets the user close it. */
    private void showAndClose() {
        // Fails the test if no ad was ready.
        assertTrue(AdConsent.showInterstitial(activity));
        Host.waitFor(() -> true);
        // Advancing the main looper by the ad's display time lets the ad close, as a user would
        // close it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InterstitialAd.SHOWN_MILLIS));
    }

    @Test
    public void anInterstitialPausesPlayingAudioAndItsCloseResumesTheSameItem() {
        // Starts the service on track index 1, which the later assertion expects to be titled "Low
        // Drone".
        Intent play = new Intent(service.getPlayAction(), null, activity, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        activity.startService(play);
        Host.waitFor(service::isPlaying);

        assertTrue(AdConsent.showInterstitial(activity));
        // Showing the ad must pause playback and record the paused item, which must be the one
        // that was playing.
        Host.waitFor(() -> InterstitialHelperBase.pausedAudioItem != null);
        assertTrue(service.isPaused());
        assertEquals(service.getCurrentItem().uri, InterstitialHelperBase.pausedAudioItem.uri);

        // Closing the ad must resume that same item and clear the recorded one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InterstitialAd.SHOWN_MILLIS));
        Host.waitFor(service::isPlaying);
        assertEquals("Low Drone", service.getCurrentItem().title);
        assertNull(InterstitialHelperBase.pausedAudioItem);
    }

    @Test
    public void withTheServiceStoppedNothingIsResumed() {
        // No track was started, so closing the ad must neither start the service nor keep the
        // activity context.
        showAndClose();
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
        assertTrue(service.isStopped());
        assertNull(InterstitialHelperBase.activityContext);
    }

    @Test
    public void adsArePersonalizedOnlyWithStoredConsent() {
        AdRequest request = admob().interstitialAd.getRequest();
        // Before consent is stored, the request carries the npa extra set to "1", which AdMob
        // reads as a request for non-personalized ads.
        assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // commit writes at once, so the next request that is built sees the consent.
        activity.getSharedPreferences("AdConsent", 0).edit().putBoolean("personalized", true).commit();
        // The closed ad is used up, and the next one is requested with the consent.
        showAndClose();
        Host.waitFor(() -> admob().isInterstitialLoaded());
        // With consent stored, the request carries no AdMobAdapter extras at all.
        assertNull(admob().interstitialAd.getRequest().getNetworkExtrasBundle(AdMobAdapter.class));
        // The reloaded ad still uses the app's interstitial unit id.
        assertEquals(activity.getString(R.string.admob_interstitial_unit_id), admob().interstitialAd.getAdUnitId());
    }

    @Test
    public void onlyDisabledBannersLeaveTheSlotEmpty() {
        LinearLayout slot = new LinearLayout(activity);
        // The slot starts with a child so the test can see it being cleared.
        slot.addView(new View(activity));
        AdConsent.loadBanner(activity, slot);
        // With banners disabled, loading removes the existing child and hides the slot.
        assertEquals(0, slot.getChildCount());
        assertEquals(View.GONE, slot.getVisibility());
    }
}
