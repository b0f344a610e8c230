/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * the asset folder and the sound type. addSound then creates the MediaStore entry and fills it,
 * and the URI of the new entry becomes the system default for that type. Every run ends in exactly
 * one local broadcast, either success or an error message, so screens in the app can react.
 */
package com.mivorio.dev794332.app950522;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the phone's ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4, as
 * RingtoneManager's types): adds it to the MediaStore as such a sound, in the shared folder for
 * that sound, copies the track into it and makes it the default. Reports RINGTONE_SET, or ERROR with a
 * message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix shared by the extra keys read here and the broadcast actions sent back.
     */
    private static final String PREFIX = "com.mivorio.dev794332.app950522.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri sound = addSound(item, folder, type);
            // Changing a system default needs permission to write settings. Without it a
            // SecurityException is thrown, which is a RuntimeException and so is reported as
            // ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // A failed insert, a failed copy and a refused default change all end here, and the
            // message names the track by its title.
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.mivorio.dev794332.app950522.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_set_sound, item.title));
        }
        // A receiver's IntentFilter matches only if it holds every category the intent carries, so
        // receivers must list CATEGORY_DEFAULT as well.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Adds the track to the MediaStore as a sound of the type, in the shared folder for that
     * sound, and copies the track's data into it.
     */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, an unknown value included, goes to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);
        // The MIME type comes from the extension of the name, e.g. "mp3" gives "audio/mpeg". A
        // missing or unknown extension yields null, which is handled below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The wildcard audio type keeps the entry typed as audio when the extension told nothing.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known types exactly one of these flags is true. For any other type value,
        // none is.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From API 29 the MediaStore chooses where the file goes from RELATIVE_PATH. Before that
        // the caller must give the full path in DATA and make sure its folder exists.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // If the folder neither exists nor can be made, the IOException becomes an ERROR
            // broadcast.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        ContentResolver resolver = getContentResolver();
        // The entry is created before any data is written, so the copy below fills the file that
        // the MediaStore made.
        Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the provider refuses the row.
        if (sound == null) throw new IOException("The MediaStore did not take " + name);
        // Asset paths are relative to the optional folder, and a null or empty folder means the
        // asset root. For example, folder "sounds" with uri "bell.mp3" opens "sounds/bell.mp3".
        // URL items ignore this path.
        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
        // Both streams close whether the copy finishes or fails. Items that are not assets are
        // opened as URLs.
        try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.uri).openStream();
             OutputStream out = resolver.openOutputStream(sound)) {
            // The data is copied in 8 KiB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        } catch (IOException e) {
            // Removes the half-written entry, so a failed copy leaves no broken sound in the
            // MediaStore. The exception is then rethrown to produce the ERROR broadcast.
            resolver.delete(sound, null, null);
            throw e;
        }
        return sound;
    }
}
