/*
 * Keeps the audio cache map for the currently selected cache file and starts the helper services
 * that download audio and load, save or update cache files, reporting every outcome to clients
 * through local broadcasts. Callers go through the public methods or through start intents handled
 * by onStartCommand, and the helper services answer through the four inner receivers registered in
 * onCreate. The state they share is the active map in cache, its file name in currentFile, the
 * in-flight markers loadingFile and savingFile, and the pendingDownloads set. Each queued download
 * adds one to foregroundCount. When finished, cancelled or failed downloads bring the count back
 * to zero, the current cache is saved if it changed and the foreground notification is removed.
 */
package com.mivorio.dev137436.app312524;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheApi {
    /**
     * Registry of maps by cache file name, shared by every instance in the process and created on
     * first registration. startSaver registers a map here and then passes only the file name to
     * the saver service.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file that cache belongs to, or "" before the first switch. Download
     * requests carry it so replies for this file can be told apart from replies for other files.
     */
    private String currentFile = "";
    /**
     * The active map. It is replaced on file switches and merges, and set to null in onDestroy,
     * which is why every accessor checks for null and returns a default.
     */
    private AudioCacheMap cache;
    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private CacheApi.StatusListener listener;
    /**
     * hasChanges() compares these two millisecond stamps. Status and resume-position changes and
     * finished loads set lastChangeTime, and a confirmed SAVED of savingFile sets lastSaveTime.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * Number of queued downloads that showed the foreground notification and have not yet ended.
     * It is clamped back to 0 whenever a decrement takes it to 0 or below.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * File whose loader request is in flight; a second loadFile for the same name is ignored until
     * a loader result clears this to "".
     */
    private String loadingFile;
    /**
     * After the saver reports SAVED, CANCELLED or ERROR for savingFile, a non-empty value here is
     * passed to loadFile and then cleared.
     */
    private String pendingFile = "";
    /**
     * File whose save is in flight. startSaver will not start a second save of the same name while
     * it is set, and saver results for any other name are ignored.
     */
    private String savingFile;
    /**
     * URIs that are queued or downloading. Created lazily and set back to null once it is emptied;
     * isPending treats null as empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    /**
     * Attached to every map this service adopts. It turns the map's delete results into a DELETED
     * broadcast, or into an ERROR broadcast with a formatted message when deletion failed.
     */
    private AudioCacheMap.DeleteListener eventListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(final String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Assigned in onCreate. All broadcast helpers and receiver registrations use it, so they work
     * only after onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The map exists before onCreate, but its status listener is attached only in onCreate.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(getDefaultCacheSize(), eventListener);
    }

    /**
     * Each call counts one foreground request. startForeground with the same id replaces the shown
     * notification, so one notification stands for any count.
     */
    private void showNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static so code that holds no bound instance can still request a save. A live instance saves
     * directly, and only if something changed. Otherwise a SAVE_CACHE intent with ONLY_IF_CHANGED
     * and no FILENAME is sent, so onStartCommand falls back to currentFile.
     */
    static void saveCache(Context context, AudioCacheService service) {
        if (service != null) {
            // call on the service to save
            service.saveCurrentCache();
        } else {
            // send an intent to save the cache
            Intent intent = new Intent("com.mivorio.dev137436.app312524.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev137436.app312524.extra.ONLY_IF_CHANGED", true);

            context.startService(intent);
        }
    }

    /**
     * An empty or null name is ignored, a null map removes the entry, and a second put under the
     * same name replaces the earlier map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
            //noinspection ConstantConditions
            if (cacheMaps == null) {
                return;
            }
        }
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Persists a notfound_<filename> flag in the "AudioCacheService" preferences. loadIfNotFound
     * reads the flag and skips such files. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * Starts the saver for a map under the given name. A request for the name already being saved
     * is dropped. A different name replaces savingFile, so the earlier save's result is then
     * ignored by the saver receiver.
     */
    private void startSaver(final String filename, final AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null) {
            return;
        }
        if (filename.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);

        // The map must be registered under its name before the saver starts, because the intent
        // carries only the name.
        registerCacheMap(filename, map);

        intent.putExtra("com.mivorio.dev137436.app312524.extra.FILENAME", filename);

        savingFile = filename;

        // On API 26 and later a service started this way must call startForeground soon after it
        // starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * If no map is registered under the name, an empty map is created, registered and filled by
     * the loader; the loader's LOADED reply later calls this again with merge on. If a map is
     * registered, it is adopted with this service's listeners, and with mergeWithPrevious set,
     * other.mergeFrom is given the previous map first. currentFile changes last, after cache
     * already points at the new map.
     */
    private void switchToFile(String file, boolean mergeWithPrevious) {
        AudioCacheMap other = findCacheMap(file);
        if (other == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), eventListener);
            cache.statusListener = cacheListener;
            registerCacheMap(file, cache);
            loadFile(file);
        } else {
            other.deleteListener = eventListener;
            other.statusListener = cacheListener;
            if (mergeWithPrevious && cache != null && other != cache) {
                other.mergeFrom(cache);
            }
            cache = other;
        }
        currentFile = file;
    }

    /**
     * Returns null for an empty name or before any map has been registered.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        //noinspection SimplifiableIfStatement
        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Saves only when hasChanges() reports changes made after the last confirmed save.
     */
    private void saveCurrentCache() {
        if (hasChanges()) {
            startSaver(currentFile, cache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app312524.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app312524.extra.TO_PATH", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a status change stamped at 5000 ms after a save confirmed at 4000 ms gives true; a
     * SAVED confirmation received at 6000 ms then makes it false.
     */
    private boolean hasChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, so setters such as content text and progress persist into later
     * build() calls. On API 26 and later it relies on the "audio_cache" channel created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the active map, under whatever name is given; a SAVE_CACHE intent with a
     * FILENAME extra therefore stores the active map under that name.
     */
    private void saveToCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * ArraySet keeps each URI once, so adding a URI twice is harmless.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(url);
    }

    @Override
    public int getProgress(String key) {
        // Returns -1 when there is no active map, for example after onDestroy.
        if (cache != null) {
            return cache.getProgress(key);
        }
        return -1;
    }

    public void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
            // Stamping the change here makes the next saveCurrentCache call actually save.
            lastChangeTime = System.currentTimeMillis();
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
            // Stamped for the same reason as in setProgress.
            lastChangeTime = System.currentTimeMillis();
        }
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            // No change stamp here; status changes stamp lastChangeTime through cacheListener once
            // it is attached to the map.
            cache.setStatus(key, status);
        }
    }

    /**
     * Tells clients that fromUri is now stored at filename.
     */
    final void broadcastDownloaded(String fromUri, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app312524.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app312524.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    public boolean download(String fromUri, boolean autoPlay) {
        // Convenience form that reuses an existing cached copy and has no autoplay intent.
        return download(fromUri, false, autoPlay, null);
    }

    public boolean download(String fromUri, boolean overwriteExisting, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A URI already queued or downloading is not requested again, and the call still reports
        // success.
        if (isPending(fromUri)) {
            // already pending, just wait
            return true;
        }
        // Returns false when there is no map, the URI is empty, or storage is not mounted. True
        // means the file is already on disk or a download was queued.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            String filename;
            // overwriteExisting only decides whether an existing cached copy is reused. An entry
            // whose file is no longer on disk falls through and is downloaded again under a new
            // path.
            if (!overwriteExisting && cache.hasEntry(fromUri)) {
                filename = cache.getFilePath(fromUri);
                File outputFile = new File(filename);

                if (outputFile.exists()) {
                    // The file is already there, so the entry is marked READY and clients get
                    // ALREADY_IN_CACHE; no download or notification is started.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, filename);
                    return true;
                }
            }
            // Downloads are queued only while external storage is mounted.
            if (StorageUtils.isMounted()) {
                // Shown only for a download that is queued, whose result lowers foregroundCount
                // again. The builder is shared, so the previous file name is cleared from the text.
                Notification notification = getNotificationBuilder().setContentText("").build();

                showNotification(notification);

                // QUEUED is set before the downloader starts, so cancelDownload can already cancel
                // the request.
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                File cacheDir = new File(cache.getDirectory());
                // The result is not checked; an existing directory is fine.
                cacheDir.mkdirs();


                // The generated path is stored in the map first, and the intent reads it back, so
                // the downloader writes exactly where the map expects the file.
                filename = cache.generatePath(fromUri);

                cache.setPath(fromUri, filename);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app312524.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev137436.app312524.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev137436.app312524.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev137436.app312524.extra.AUTOPLAY", autoPlay);
                // The downloader echoes this name back, and FileDownloaderReceiver compares it
                // with currentFile to pick the current map or the updater path.
                intent.putExtra("com.mivorio.dev137436.app312524.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev137436.app312524.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.mivorio.dev137436.app312524.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.mivorio.dev137436.app312524.extra.OVERWRITE", false);
                ArrayList<String> mimetypes = new ArrayList<>();
                mimetypes.add("text/html");
                // Replies of type text/html are listed as unacceptable for an audio download.
                intent.putStringArrayListExtra("com.mivorio.dev137436.app312524.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);

                startService(intent);

                // Marked pending only after the downloader has been started; the DOWNLOADING reply
                // adds it again.
                addPendingDownload(fromUri);

                return true;
            }
        }
        return false;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String key) {
        if (cache != null) {
            // Returns NONE when there is no active map.
            return cache.getStatus(key);
        }
        return CacheItem.CacheStatus.NONE;
    }

    public String getCacheDirectory() {
        if (cache == null) {
            // "" when there is no active map.
            return "";
        }
        return cache.getDirectory();
    }

    /**
     * Sent on successful deletion, by the map's delete listener or by deleteCachedFile.
     */
    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app312524.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app312524.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    public void setFlag(String key, boolean value) {
        if (cache != null) {
            // Flag changes do not stamp lastChangeTime here.
            cache.setFlag(key, value);
        }
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app312524.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void loadFile(String filename) {
        // Empty names are ignored, and a request for the file already being loaded is not sent
        // twice.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (!filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev137436.app312524.extra.FILENAME", filename);
            loadingFile = filename;

            startService(intent);

            // A pending load for this file is now under way, so the deferred request is dropped.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Error broadcast that carries a message and the key or file it concerns.
     */
    final void broadcastErrorMessage(String from, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app312524.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev137436.app312524.extra.FILE", from);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This original filename will be merged into the current loaded file before being deleted
     *
     * @param sourceFilename the source file to load from and delete
     */
    public void loadIfNotFound(String sourceFilename) {
        // Empty names are ignored.
        if (sourceFilename.length() <= 0) {
            return;
        }

        // Assumed loadable unless an earlier merge or FILE_NOT_FOUND reply flagged the name.
        boolean mayBeOk = true;

        if (sourceFilename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                mayBeOk = !prefs.getBoolean("notfound_" + sourceFilename, false);
            }
        }
        // The current file is never merged into itself; the loader's LOADED handler would ignore
        // that merge anyway.
        if (mayBeOk && !sourceFilename.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev137436.app312524.extra.FILENAME", sourceFilename);
            // MERGE_AND_DELETE tells AudioCacheLoaderReceiver to adopt this map into the current
            // one and remove the source file.
            intent.putExtra("com.mivorio.dev137436.app312524.extra.MERGE_AND_DELETE", true);

            startService(intent);
        }
    }

    public void switchFile(String filename) {
        // Empty names are ignored, and switching to the current file does nothing.
        if (filename.length() <= 0) {
            return;
        }
        if (cache != null) {
            if (filename.equals(currentFile)) {
                return;
            }
            // With no current file the unnamed map has nothing to save, so its entries are merged
            // into the target's map instead.
            if (null == currentFile || currentFile.length() <= 0) {
                switchToFile(filename, true);
                return;
            }

            // The outgoing map is registered and saved under its own name before the switch.
            // Example: with "a" current, switchFile("b") registers and saves "a", then switches to
            // "b" without merging.
            registerCacheMap(currentFile, cache);

            saveToCache(currentFile);
        }
        // With no active map, as after onDestroy, the switch happens without saving.
        switchToFile(filename, false);
    }

    boolean isPending(String url) {
        // False for a null URL or when nothing is pending.
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The status is not changed here; the
     * downloader's CANCELLED reply sets it and releases the foreground count.
     */
    public void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev137436.app312524.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app312524.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev137436.app312524.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev137436.app312524.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(intent);
            }
        }
    }

    /**
     * Returns true once storage is mounted and the key has an entry, even when the path is empty
     * or deletion is still running. The outcome arrives later as a DELETED or ERROR broadcast.
     */
    public boolean deleteCachedFile(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (StorageUtils.isMounted() && cache.hasEntry(key)) {
                final String path = cache.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // On success the entry stays in the map, unflagged and READY, and clients
                        // get DELETED with the old path.
                        DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.ResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    cache.setFlag(key, false);
                                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // The file is already gone, so the entry is reset at once and no broadcast
                        // is sent.
                        cache.setFlag(key, false);
                        cache.setStatus(key, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public CacheItem getCacheItem(String key) {
        if (cache != null) {
            // CacheItem.empty() stands in when there is no active map.
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean isCached(String filename) {
        if (cache != null) {
            // Uses the map's contains(), while isAvailable uses hasEntry().
            return cache.contains(filename);
        }
        return false;
    }

    public boolean isAvailable(String filename) {
        if (cache != null) {
            return cache.hasEntry(filename);
        }
        return false;
    }

    public String getFilePath(String key) {
        if (cache != null) {
            // "" when there is no active map.
            return cache.getFilePath(key);
        }
        return "";
    }

    public String getFileNameFor(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        }
        return "";
    }

    /**
     * Tells clients that a cache file has been loaded or merged.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app312524.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wraps this service for each bind.
        return new BinderHolder<>(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        // Runs once per instance, before any start command or bind.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later notifications need a channel. This one is low importance, hidden on
        // the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared EMPTY map is replaced with a map of this service's own before a listener is
        // attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), eventListener);
        }
        // From here status changes reach cacheListener, which stamps changes and broadcasts them.
        cache.statusListener = cacheListener;

        // Each receiver is registered once, guarded by its field being null.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app312524.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app312524.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev137436.app312524.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev137436.app312524.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app312524.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app312524.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app312524.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app312524.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save result can be pending for this instance yet, so the marker starts empty.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app312524.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app312524.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev137436.app312524.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app312524.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise, no load is in flight yet.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app312524.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app312524.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app312524.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Null when not registered; onDestroy unregisters them and sets them back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Sent when a load or save of the named file was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app312524.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper result reaches a service that is shutting
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile lets the save below start even if one was in flight; its result
            // will not be received here.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves changes made after the last confirmed save before the map is released.
        saveCurrentCache();

        if (cache != null) {
            // The map may stay reachable through the registry, so its callbacks into this service
            // are cut.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // From here every accessor returns its default.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM do nothing but keep the service
        // started.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev137436.app312524.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev137436.app312524.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FILENAME");
            // Without a FILENAME extra the current file is saved. If both are empty, the name
            // stays empty and startSaver ignores the request.
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // ONLY_IF_CHANGED, as sent by saveCache, skips the save when hasChanges() is false.
            if (intent.getBooleanExtra("com.mivorio.dev137436.app312524.extra.ONLY_IF_CHANGED", false)) {
                // only save if something has changed
                if (hasChanges()) {
                    saveToCache(filename);
                }
            } else {
                // save regardless
                saveToCache(filename);
            }
        } else if (action.equals("com.mivorio.dev137436.app312524.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FILENAME");
            // Same fallback to currentFile as SAVE_CACHE; loadFile ignores an empty name.
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev137436.app312524.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev137436.app312524.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FROM_URI");
            boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev137436.app312524.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app312524.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app312524.extra.AUTOPLAY_INTENT");

            // Same rules as a direct download() call; the boolean result is dropped.
            download(fromUri, overwriteExisting, autoPlay, autoPlayIntent);
        } else if (action.equals("com.mivorio.dev137436.app312524.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FROM_URI");
            // A missing FROM_URI is null and is rejected by deleteCachedFile.
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: the system does not recreate the service after a kill unless new start
        // requests are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    /**
     * Called by the active map on status changes. It stamps lastChangeTime so the next save runs,
     * broadcasts STATUS_CHANGE with the enum name and the key, then forwards to listener.
     */
    private StatusListener cacheListener = new CacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev137436.app312524.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev137436.app312524.extra.FILE", key);

            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Handles loader replies. A normal LOADED for the current file finishes a switch, and a merge
     * LOADED adopts another file's map and removes that file. CANCELLED, FILE_NOT_FOUND and ERROR
     * clear loadingFile for matching normal loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app312524.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FILENAME");

                if (filename == null || filename.length() <= 0) {
                    return;
                }

                if (intent.getBooleanExtra("com.mivorio.dev137436.app312524.extra.MERGE_AND_DELETE", false)) {
                    // merge this one into the current one, then delete
                    boolean merged = false;

                    // A merge only runs for a file other than the current one whose map is
                    // registered; otherwise nothing is broadcast.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                        AudioCacheMap source = findCacheMap(filename);
                        if (source != null) {
                            source.deleteListener = eventListener;
                            source.statusListener = cacheListener;
                            AudioCacheMap dest = cache;

                            if (dest != source && dest != null) {
                                // The map from the source file becomes the active map after
                                // mergeFrom receives the previous active map, and is then
                                // registered under the current file name.
                                source.mergeFrom(dest);
                            }
                            cache = source;

                            registerCacheMap(currentFile, cache);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; a missing file is simply not deleted.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();

                            if (file.exists()) {
                                DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.ResultListener() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // the result is not used
                                    }
                                });
                                task.execute(path);
                            }
                            // The flag stops loadIfNotFound from requesting this file again.
                            markNotFound(AudioCacheService.this, filename);

                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                // The source name no longer resolves in the registry; its map
                                // lives on under currentFile.
                                cacheMaps.remove(filename);
                            }

                            merged = true;
                        }
                    }

                    if (merged) {
                        // The adopted entries are unsaved, so the change stamp makes the next save
                        // run. LOADED is sent with the source file name.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                    }
                } else {
                    // this was a normal load, maybe a pending load too
                    if (filename.equals(currentFile)) {
                        switchToFile(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app312524.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FILENAME");
                // Only the load this service is waiting for is reported as cancelled.
                if (filename != null && filename.equals(loadingFile)) {
                    // our loading file was cancelled
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app312524.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FILENAME");
                // A missing merge source is just flagged; a missing file for the load in flight is
                // reported as a generic error.
                if (intent.getBooleanExtra("com.mivorio.dev137436.app312524.extra.MERGE_AND_DELETE", false)) {
                    // just drop it and mark it as 'not found'
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    // this is for a regular load, broadcast the error so they know the file wasn't there
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app312524.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FILENAME");
                // Merge errors are dropped without setting the flag, so a later loadIfNotFound
                // asks for the same file again.
                if (!intent.getBooleanExtra("com.mivorio.dev137436.app312524.extra.MERGE_AND_DELETE", false)) {
                    // this was not just a background delete file attempt, it was a normal load
                    if (filename != null && filename.equals(loadingFile)) {
                        // our loading file had an error
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies for the file in savingFile and ignores all others. After any of the
     * three outcomes, savingFile is cleared before a deferred pendingFile load starts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app312524.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // we saved the file we wanted to
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev137436.app312524.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app312524.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // our saving file was cancelled, too bad
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app312524.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // our saving file had an error occur, too bad
                    broadcastError();
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader replies. A reply is applied to the active map when it was requested for
     * the current file or the map already holds its URI. Downloads for other files are passed on
     * to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentCache;

            String filename = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.AUDIO_CACHE_FILENAME");

            // AUDIO_CACHE_FILENAME is the currentFile value that download() put into the request.
            isCurrentCache = (filename != null) && filename.equals(currentFile);

            if ("com.mivorio.dev137436.app312524.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Marked pending here too, so isPending covers this URI even when
                        // download() did not add it.
                        addPendingDownload(fromUri);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev137436.app312524.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.mivorio.dev137436.app312524.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.mivorio.dev137436.app312524.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    boolean wasPending = false;

                    if (isCurrentCache || cache.contains(fromUri)) {
                        String filePath = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.TO_PATH");
                        // The flag is set to true and the status to DOWNLOADED, then the optional
                        // autoplay intent is sent; a cancelled PendingIntent is ignored.
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.mivorio.dev137436.app312524.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev137436.app312524.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Checked before the URI is removed from the set below.
                        if (isCurrentCache || isPending(fromUri)) {
                            wasPending = true;
                        }
                        // no longer pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filePath);
                        // Example: two queued downloads give a count of 2. The first DOWNLOADED
                        // brings it to 1 and the notification stays. The second brings it to 0,
                        // saves the current cache if it changed, and stopForeground(true) removes
                        // the notification.
                        if (wasPending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }
                    // it's not for our current cache file, but we still want to record it
                    // in the appropriate cache file
                    if (!isCurrentCache) {
                        String filePath = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.TO_PATH");
                        if (filePath != null && !filePath.isEmpty() && filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()) {
                            Intent serviceIntent = new Intent("com.mivorio.dev137436.app312524.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                Bundle extras = intent.getExtras();
                                if (extras != null) {
                                    serviceIntent.putExtras(extras);
                                }
                            }
                            serviceIntent.putExtra("com.mivorio.dev137436.app312524.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.mivorio.dev137436.app312524.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.mivorio.dev137436.app312524.extra.PATH", filePath);

                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app312524.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        long progress = intent.getLongExtra("com.mivorio.dev137436.app312524.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev137436.app312524.extra.TOTAL_BYTES", 0);
                        String filenameMsg = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.TO_PATH");

                        if (filenameMsg == null) {
                            filenameMsg = "";
                        } else {
                            // Only the last path segment is shown, split on '/' or else '\'.
                            // Example: "a/b/track.mp3" becomes "track.mp3".
                            int separatorIndex = filenameMsg.lastIndexOf('/');
                            if (separatorIndex < 0) {
                                separatorIndex = filenameMsg.lastIndexOf('\\');
                            }
                            if (separatorIndex >= 0) {
                                filenameMsg = filenameMsg.substring(separatorIndex + 1);
                            }
                        }
                        // Byte counts are cast to int for the progress bar. Posting with the
                        // foreground notification's id updates that notification in place.
                        Notification notification = getNotificationBuilder().setContentText(filenameMsg)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev137436.app312524.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        // A cancelled download releases its pending mark and its share of
                        // foregroundCount, as DOWNLOADED does, but sends no client broadcast.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app312524.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        String msg = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.ERROR_MESSAGE");

                        // A downloader message is forwarded in an ERROR broadcast without a FILE
                        // extra; without a message the generic error is sent.
                        if (msg != null && msg.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev137436.app312524.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev137436.app312524.extra.ERROR_MESSAGE", msg);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }

                        // The same pending and foreground release as for DOWNLOADED and CANCELLED.
                        if (isCurrentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded in another file's map. Only keys
     * still pending release their share of foregroundCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app312524.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.PATH");

                    // Same optional autoplay handling as the downloader's DOWNLOADED reply.
                    if (intent.getBooleanExtra("com.mivorio.dev137436.app312524.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev137436.app312524.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    boolean wasPending = isPending(key);

                    // Clients get DOWNLOADED whether or not the key was pending; only the pending
                    // case also updates the set and the foreground count.
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev137436.app312524.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update only releases pending bookkeeping; no client broadcast is
                    // sent.
                    boolean wasPending = isPending(key);

                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }

                }
            } else if ("com.mivorio.dev137436.app312524.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app312524.extra.KEY");
                if (key != null && key.length() > 0) {
                    // As for CANCELLED: pending bookkeeping only, with no client broadcast.
                    boolean wasPending = isPending(key);

                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
