/*
 * Robolectric tests of the Audio509782 screen that go beyond its base test class. Leaving the
 * screen shows an interstitial while the audio service waits paused. A next tap with no playlist
 * ends in an error toast. The context menu refuses a live stream as a notification sound and drops
 * its second item on a device without a phone. Started services run and broadcasts arrive only
 * while Host.waitFor is running.
 */
package com.mivorio.dev794332.app950522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio509782Test extends PlayerScreenTest<Audio509782> {

    public Audio509782Test() {
        super(Audio509782.class);
    }

    @Test
    public void leavingTheScreenShowsTheInterstitialWhileTheAudioWaits() {
        Audio509782 screen = Screen.start(Audio509782.class);
        AudioService service = Host.service(AudioService.class);
        // The screen asks for its ads a second after it shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The interstitial is read by reflection from a static field of AdConsent; the back press
        // below comes only after it reports loaded, so there is an ad to show.
        Host.waitFor(() -> ReflectionHelpers.<InterstitialHelperBase>getStaticField(AdConsent.class, "interstitial")
                .isInterstitialLoaded());
        Screen.row(screen, 0).performClick();
        Host.waitFor(service::isPlaying);

        // Leaving must pause playback and finish the screen; play resumes only after the ad's time
        // has been run off on the main looper.
        screen.onBackPressed();
        Host.waitFor(service::isPaused);
        assertTrue(screen.isFinishing());
        // Advances the main looper's clock by InterstitialAd.SHOWN_MILLIS, the time the test
        // allows the ad to stay on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InterstitialAd.SHOWN_MILLIS));
        Host.waitFor(service::isPlaying);
    }

    @Test
    public void withoutAPlaylistTheControlsSaySo() {
        // The services are made bindable by hand and the screen is built straight from its
        // launcher intent, so no playlist reaches the service and next reports error_no_playlist.
        Host.bindable(new Intent("com.mivorio.dev794332.app950522.audio.action.START", null, app, AudioService.class));
        Host.bindable(new Intent(app, AudioCacheService.class));
        Audio509782 screen = Robolectric.buildActivity(Audio509782.class, Screen.launcherIntent(Audio509782.class)).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLiveStreamIsNotASoundAndWithoutAPhoneThereIsNoRingtone() {
        // With both permissions granted, the toast checked below can only come from choosing row
        // 2, a live stream, which cannot be set as the notification sound.
        setWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio509782 screen = Screen.start(Audio509782.class);
        Screen.choose(screen, 2, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        assertNotNull(Screen.item(Screen.contextMenu(screen, 0), 1));
        // Item 1 of row 0's context menu is present just before; setting the phone type to none
        // makes it disappear.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(Screen.item(Screen.contextMenu(screen, 0), 1));
    }
}
