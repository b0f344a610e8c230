/*
 * Robolectric tests of SetRingtoneService. set starts the service with one asset track, the screen
 * folder and a sound type, then waits for its RINGTONE_SET or ERROR broadcast. assertDefault reads
 * the system default for that type back through RingtoneManager and the MediaStore, then compares
 * the stored bytes with the asset. A pass therefore shows that the service copied the file into
 * the type's standard folder, flagged it, and made it the default for that type alone.
 */
package com.mivorio.dev794332.app950522;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * One prefix serves both the extra names and the two broadcast actions.
     */
    private static final String P = "com.mivorio.dev794332.app950522.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test instance listens for both replies from the start.
     */
    private final BroadcastLog log = BroadcastLog.listen(app, P + "RINGTONE_SET", P + "ERROR");

    private Intent set(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // An ASSET item whose uri is a file name inside the folder given below.
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Bright Chime", "", AudioItem.Type.ASSET));
        intent.putExtra(P + "AUDIO_FOLDER", "Audio509782");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // Cleared before starting, so the first entry is this request's reply.
        log.received.clear();
        app.startService(intent);
        Host.waitFor(() -> !log.received.isEmpty());
        return log.received.get(0);
    }

    /** The default sound of the type, read back from the MediaStore: its folder, file and flag. */
    private void assertDefault(int type, String folder, String flag) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor cursor = app.getContentResolver().query(sound, null, null, null, null)) {
            // moveToFirst fails if the default uri points at no MediaStore row.
            assertTrue(cursor.moveToFirst());
            // RELATIVE_PATH must begin with the standard directory for the type, such as
            // Environment.DIRECTORY_RINGTONES.
            assertTrue(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(folder));
            assertEquals("track1.wav", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            // The type's flag column, such as IS_RINGTONE, must be 1.
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow(flag)));
        }
        try (InputStream copy = app.getContentResolver().openInputStream(sound);
             InputStream asset = app.getAssets().open("Audio509782/track1.wav")) {
            // The stored copy must match the asset byte for byte.
            assertArrayEquals(readAll(asset), readAll(copy));
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        return in.readAllBytes();
    }

    @Test
    public void anAssetTrackBecomesTheDefaultRingtone() throws Exception {
        assertEquals(P + "RINGTONE_SET", set("track1.wav", RingtoneManager.TYPE_RINGTONE).getAction());
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        // Setting a ringtone leaves the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void notificationAndAlarmSoundsAreSetAsTheirDefaults() throws Exception {
        set("track1.wav", RingtoneManager.TYPE_NOTIFICATION);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        set("track1.wav", RingtoneManager.TYPE_ALARM);
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
        // Setting the notification and alarm sounds leaves the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aTrackThatCannotBeReadEndsInErrorAndChangesNoDefault() {
        // missing.wav is not in the Audio509782 assets, so the service cannot read it.
        Intent error = set("missing.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "ERROR", error.getAction());
        // The error message is unable_to_set_sound formatted with the track's title.
        assertEquals(app.getString(R.string.unable_to_set_sound, "Bright Chime"),
                error.getStringExtra("com.mivorio.dev794332.app950522.extra.ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
