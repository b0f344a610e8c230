/*
 * Robolectric test of two refusals on the Audio509779 screen, built on PlayerScreenTest. With
 * shared storage unmounted, a choice shows a toast instead of setting the alarm sound. When
 * settings writes are not allowed and the prompt is declined, no activity is started.
 */
package com.mivorio.dev794332.app950522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio509779Test extends PlayerScreenTest<Audio509779> {

    public Audio509779Test() {
        super(Audio509779.class);
    }

    @Test
    public void withoutSharedStorageNoSoundIsSetAndADeclinedRequestIsDropped() {
        // Settings writes are allowed and storage permission is granted, so only the unmounted
        // storage can block the first choice.
        setWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio509779 screen = Screen.start(Audio509779.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Screen.choose(screen, 0, 3);
        // The toast names the alarm sound, so the choice above is the alarm action.
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // Without settings write access, the next choice asks the user first.
        setWriteSettings(false);
        Screen.choose(screen, 0, 2);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.waitFor(() -> true);
        // Declining must start no activity for a result.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }
}
