package com.mivorio.dev794332.app950522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio509782Test extends PlayerScreenTest<Audio509782> {

    public Audio509782Test() {
        super(Audio509782.class);
    }

    @Test
    public void withoutAPlaylistTheControlsSaySo() {
        Host.bindable(new Intent("com.mivorio.dev794332.app950522.audio.action.START", null, app, AudioService.class));
        Host.bindable(new Intent(app, AudioCacheService.class));
        Audio509782 screen = Robolectric.buildActivity(Audio509782.class, Screen.launcherIntent(Audio509782.class)).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLiveStreamIsNotASoundAndWithoutAPhoneThereIsNoRingtone() {
        setWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio509782 screen = Screen.start(Audio509782.class);
        Screen.choose(screen, 2, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        assertNotNull(Screen.item(Screen.contextMenu(screen, 0), 1));
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(Screen.item(Screen.contextMenu(screen, 0), 1));
    }
}
