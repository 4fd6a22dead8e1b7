/*
 * A background service that turns an audio episode into a system sound. It reads the episode from
 * the download cache or the assets, copies it into the public folder for the requested sound type,
 * registers the copy with MediaStore through the storage path the running Android version allows,
 * and sets the resulting URI as the default for that type. Every failure ends in the ERROR
 * broadcast, never in a thrown exception.
 */
package com.mivorio.dev137436.app312524;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an episode the default ringtone, notification or alarm sound: copies its audio (the
 * downloaded file when the cache has it, else the asset) to the public Ringtones, Notifications or
 * Alarms folder, registers the copy in MediaStore (through MediaStore itself from Android 10, where
 * apps may no longer name the file) and sets it as the default. Broadcasts
 * RINGTONE_SET when done, ERROR when not.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev137436.app312524.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev137436.app312524.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev137436.app312524.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev137436.app312524.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app312524.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR and changes only after setSound returns, so any exception leaves the
        // error result.
        String action = BROADCAST_ERROR;
        try {
            // A missing item makes setSound throw NullPointerException, which the RuntimeException
            // catch turns into ERROR.
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "unable to set sound", e);
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // hear the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // The file name is the last path segment of the item's uri: "audio/ep01.mp3" gives
        // "ep01.mp3", which becomes the copy's name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null) {
            throw new IOException("no file name in " + item.uri);
        }
        // Any type other than alarm or notification, including unknown values, goes to the
        // Ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // "ep01.mp3" gives extension "mp3" and its MIME type; an unknown extension falls back to
        // audio/mpeg.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The stream is opened before the branch; copy() closes it on every path, including a null
        // output.
        InputStream in = openAudio(item, folder);
        Uri sound;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage refuses the DATA column: MediaStore places the copy in the public
            // folder named by RELATIVE_PATH and hands out its stream.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // When MediaStore returns null, copy only closes the input, and the null check below
            // raises the error.
            copy(in, sound != null ? getContentResolver().openOutputStream(sound) : null);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked; if the folder is missing, opening the
            // FileOutputStream throws.
            dir.mkdirs();
            // FileOutputStream truncates an existing file of the same name, so setting the same
            // episode again overwrites the earlier copy.
            File target = new File(dir, name);
            copy(in, new FileOutputStream(target));
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
        }
        if (sound == null) {
            throw new IOException("MediaStore refused " + name);
        }
        // Writing the default sound goes through system settings; a refused write surfaces as a
        // RuntimeException and is reported as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }

    /** The downloaded file when the cache holds it, else the asset folder + "/" + uri. */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        // A missing cache map, or no entry for this uri, falls back to the asset.
        AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        String cached = cache != null ? cache.getFilePath(item.uri) : null;
        // The file is checked, so a cache entry whose file was deleted falls back to the asset
        // instead of failing.
        if (cached != null && new File(cached).exists()) {
            return new FileInputStream(cached);
        }
        // Example: folder "audio" and uri "ep01.mp3" open the asset "audio/ep01.mp3"; a null or
        // empty folder opens "ep01.mp3".
        return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
    }

    /** Copies and closes both streams; a null output only closes the input. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            if (out == null) {
                return;
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 only at end of stream; 0..n bytes are written per pass through
                // the 8 KiB buffer.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
