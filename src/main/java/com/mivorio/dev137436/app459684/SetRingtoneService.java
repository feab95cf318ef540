/*
 * Reads the item, its asset folder and a sound type from intent extras, copies the audio into
 * MediaStore through setSound, and reports back by local broadcast. Success sends an action ending
 * in RINGTONE_SET with the new content URI. Any failure sends an action ending in ERROR with the
 * exception message. Both carry the sound type.
 */
package com.mivorio.dev137436.app459684;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies an item's audio into the public folder for its sound type, registers the copy with
 * MediaStore and makes it the default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extras and result actions are named by appending to this prefix, so senders and receivers
     * must build the same strings.
     */
    private static final String PREFIX = "com.mivorio.dev137436.app459684.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra this falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            // A null message is sent as the text "null".
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Live streams have no finite file to copy, so they fail here, before anything is inserted
        // into MediaStore.
        if ((item == null) || (item.url == null) || item.type.isLiveStream()) {
            throw new IOException("No audio to copy");
        }
        // TYPE_NOTIFICATION and TYPE_ALARM get their own folders; every other type value lands in
        // the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.url).getLastPathSegment();
        // The MIME type comes from the file name's extension, with audio/mpeg as the fallback.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag matching the type is true, so the sound is offered just under that kind of
        // sound.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // From API 29 MediaStore places the file in the folder; before, the app names the file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        // The row must exist before copying, since its URI is where the output stream writes.
        Uri uri = getContentResolver().insert(collection, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + name);
        }
        // Both streams are closed even when the copy fails midway.
        try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // The default changes only after the copy finished without an exception.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    /** Assets are named relative to the playlist folder; other items are files or URLs. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // For example, folder "music" and url "a.mp3" open asset "music/a.mp3"; a null or empty
        // folder opens "a.mp3".
        if (item.isAsset()) {
            boolean inFolder = (folder != null) && (folder.length() > 0);
            return getAssets().open(inFolder ? folder + "/" + item.url : item.url);
        }
        // A path naming an existing file is read from disk; anything else is opened as a URL.
        if (new File(item.url).isFile()) {
            return new FileInputStream(item.url);
        }
        return new URL(item.url).openStream();
    }
}
