/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage through
 * local broadcasts. onStartCommand runs on the main thread and handles cancel requests at once by
 * setting volatile flags on the service and on the current DownloadProgressListener, whose
 * onProgress returns that flag to the transfer. onHandleIntent reads the extras, calls download,
 * then sends DOWNLOADED, CANCELLED or nothing. download itself sends DOWNLOADING and ERROR while
 * holding a Wi-Fi lock. Every broadcast carries the starting intent's extras plus the source URI,
 * so receivers can match it to their request, and onCreate must set broadcastManager before any of
 * this runs.
 */
package com.mivorio.dev137436.app312524;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for downloading a file in the background.
 */
public class FileDownloader extends IntentService
{
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app312524.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app312524.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app312524.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app312524.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app312524.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app312524.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app312524.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app312524.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app312524.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app312524.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app312524.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app312524.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app312524.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app312524.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app312524.extra.UNACCEPTABLE_MIME_TYPES";
    
    /**
     * Set in onCreate, and package-private so the inner listener can send progress broadcasts
     * through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written by cancel handling and onDestroy on the main thread, and read on the worker after
     * download returns.
     */
    private volatile boolean cancelled;
    /**
     * Together with timestamp, identifies the request being handled so an incoming cancel intent
     * can be matched against it.
     */
    private volatile String currentUrl;
    /**
     * Replaced for each download, so cancel handling flags the listener of the transfer that is
     * currently running.
     */
    volatile DownloadProgressListener progressListener;
    private volatile long timestamp;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when an existing file is kept, and null when an
     * argument is null or an IOException occurs. A directory target gets a name guessed from the
     * URL, so a folder plus a URL ending in report.pdf becomes folder/report.pdf.
     */
    private File download(
            String fromUri,
            String toFilePathOrDirectory,
            String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            Intent originalIntent)
    {
        File result = null;
        if ((fromUri != null) && (toFilePathOrDirectory != null))
        {
            File toFile = new File(toFilePathOrDirectory);
            if (toFile.isDirectory())
            {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

                toFile = new File(toFile, filename);
            }
            // With overwrite false and the file present, nothing is fetched or broadcast here, yet
            // the caller still reports it as downloaded.
            if (overwrite || !(toFile.exists()))
            {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
                try
                {
                    if (wifiLock != null)
                    {
                        // The lock is not reference-counted, so the single release in finally
                        // undoes the acquire however the download ends. A failed acquire is only
                        // logged and the download proceeds.
                        wifiLock.setReferenceCounted(false);
                        try
                        {
                            wifiLock.acquire();
                        }
                        catch (UnsupportedOperationException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    try
                    {
                        String toPath = toFile.getAbsolutePath();
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_DOWNLOADING);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The request extras are copied first, so the URI and path put next
                        // override any same-named keys.
                        if (originalIntent != null)
                            intent.putExtras(originalIntent.getExtras());

                        intent.putExtra(EXTRA_FROM_URI, fromUri);
                        intent.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(intent);

                        // The listener is created before connecting, so a cancel arriving during
                        // the connect step already finds one to flag.
                        progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                        if (fromUri == null)
                            throw new IllegalArgumentException("spec cannot be null");

                        HttpURLConnection connection = FileTransfer.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                        if (connection != null)
                        {
                            // FileNotFoundException is an IOException, so a rejected content type
                            // lands in the catch below and is broadcast as an error.
                            if ((unacceptableMimeTypes != null) && FileTransfer.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                                throw new FileNotFoundException("Unacceptable content-type.");

                            FileTransfer.downloadToFile(connection, toFile, progressListener);
                        }
                        // This line is also reached when openConnection returns null, and then the
                        // target file is returned without having been written.
                        result = toFile;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // The message is broadcast and result stays null, so onHandleIntent sends
                        // no DOWNLOADED unless the download was cancelled.
                        broadcastError(fromUri, e.getMessage(), originalIntent);
                    }
                }
                finally
                {
                    if (wifiLock != null)
                    {
                        // The isHeld check covers the case where acquire threw and the lock was
                        // never taken.
                        if (wifiLock.isHeld())
                            wifiLock.release();
                    }
                }
            }
            else
                result = toFile;
        }

        return result;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras(Intent) copies the request's extras, so receivers see their own keys alongside
        // the URI.
        if (originalIntent != null)
            intent.putExtras(originalIntent);

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The flags are raised before the superclass tears down, so a transfer still running can
        // stop at its next progress callback.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel request was handled in onStartCommand; it is queued only so the service stops.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // The timestamp defaults to 0, which disables the age check in onStartCommand, and
        // overwrite defaults to true.
        this.currentUrl = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toFilePathOrDirectory = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Both the source URL and the target are required; without either, only an error broadcast
        // is sent.
        if ((currentUrl != null) && (toFilePathOrDirectory != null))
        {
            File file = download(currentUrl, toFilePathOrDirectory, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first, so a cancelled download reports CANCELLED even if
            // download returned a file.
            if (cancelled)
                broadcastCancelled(currentUrl, intent);
            else
            if (file != null)
            {
                String toPath = file.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcastIntent.putExtras(intent.getExtras());

                broadcastIntent.putExtra(EXTRA_FROM_URI, currentUrl);
                broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
    }

    /**
     * This runs before the intent is queued, so a cancel takes effect while a download is blocking
     * the worker. Cancel intents are still passed on and then ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ((action != null) && action.equals(ACTION_CANCEL))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // a cancel request older than the current download is ignored
                boolean timestampOK = (timestamp == 0) || (this.timestamp == 0) ||
                        (timestamp >= this.timestamp);
                // A null URI cancels whatever is running, while an empty one matches nothing. For
                // example, a cancel stamped 400 against a download stamped 500 is ignored, and a
                // stamp of 0 on either side passes.
                if ((fromUri == null) || ((fromUri.length() > 0) &&
                        fromUri.equals(this.currentUrl) && timestampOK))
                {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // CANCELLED is broadcast here at once, and onHandleIntent sends it again when
                    // download returns.
                    broadcastCancelled(this.currentUrl, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns transfer callbacks into PROGRESS broadcasts and carries the per-download cancel flag.
     */
    final class DownloadProgressListener implements FileTransfer.ProgressCallback
    {
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent originalIntent)
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // 5% of the total size, but at least 2 MB
        @Override
        public final int getBufferSize()
        {
            // A 100 MB total gives 5 MB. Before setTotalBytes is called, totalBytes is 0 and the
            // 2097152-byte floor applies.
            return Math.max(((int)(0.05 * totalBytes)), 2097152);
        }

        @Override
        public final boolean onProgress(long bytesTransferred)
        {
            // Once cancelled, no more PROGRESS broadcasts go out, and the method returns true so
            // the transfer loop can stop.
            if (!cancelled)
            {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());

                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, bytesTransferred);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }

            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            // The total is used both for the buffer-size calculation and in every later PROGRESS
            // broadcast.
            this.totalBytes = totalBytes;
        }
    }
}
