/*
 * Downloads one URL per queued intent to a file or directory on the IntentService worker thread
 * and reports each step through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR,
 * CANCELLED), each carrying a copy of the request's extras. Cancel requests are matched in
 * onStartCommand, on the main thread, against the URI and timestamp of the running download, which
 * the worker stores in volatile fields. A match sets the cancelled flags on the service and on the
 * current ProgressTracker. The tracker hands its flag back to FileFetcher from onProgress, and
 * onHandleIntent picks the CANCELLED broadcast once the download returns.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * URI and timestamp of the latest download, written by the worker thread and read by
     * onStartCommand on the main thread to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after downloadFile
     * returns to send CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the current download, kept here so a cancel arriving mid-transfer can reach it;
     * replaced for each download.
     */
    volatile ProgressTracker tracker;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.taeyeonmusicofalbum.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // The request's extras are copied first, so the keys written below replace any of the
            // same name.
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.nordeto.taeyeonmusicofalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.nordeto.taeyeonmusicofalbum.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.taeyeonmusicofalbum.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.nordeto.taeyeonmusicofalbum.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStarted(String fromUri, File toFile, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.taeyeonmusicofalbum.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.nordeto.taeyeonmusicofalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.nordeto.taeyeonmusicofalbum.extra.TO_PATH", toFile.getAbsolutePath());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastFinished(String fromUri, File toFile, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.taeyeonmusicofalbum.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.nordeto.taeyeonmusicofalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.nordeto.taeyeonmusicofalbum.extra.TO_PATH", toFile.getAbsolutePath());
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a transfer still running on the worker stops at its next progress
        // callback.
        this.cancelled = true;
        if (tracker != null) {
            tracker.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Cancels are handled here on the main thread because the worker thread is busy with
            // the download that should stop.
            if (action != null && action.equals("com.nordeto.taeyeonmusicofalbum.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.nordeto.taeyeonmusicofalbum.extra.TIMESTAMP", 0);
                // A cancel request older than the running download is ignored
                boolean isSame = true;
                // A zero timestamp on either side skips the check; e.g. a cancel stamped 100
                // against a download stamped 200 is ignored, while one stamped 200 or later
                // applies.
                if (timestamp != 0 && this.timestamp != 0) {
                    if (timestamp < this.timestamp) isSame = false;
                }
                // A null URI cancels whatever runs; an empty URI cancels nothing; otherwise the
                // URI must equal the current one.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isSame)) {
                    cancelled = true;
                    if (tracker != null) {
                        tracker.cancelled = true;
                    }
                    // CANCELLED is broadcast once the stopped download returns in onHandleIntent.
                    stopSelf();
                }
            }
        }
        // Every intent, cancel requests included, is passed on and queued for onHandleIntent,
        // which passes over cancel requests.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file;
        if ("com.nordeto.taeyeonmusicofalbum.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Stored in the fields before the transfer starts so cancel requests can be matched
        // against it.
        fromUri = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.nordeto.taeyeonmusicofalbum.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.nordeto.taeyeonmusicofalbum.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.nordeto.taeyeonmusicofalbum.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.nordeto.taeyeonmusicofalbum.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The cancel flag wins over the result; when file is null without a cancel, downloadFile
        // has already broadcast the error.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (file != null) {
            broadcastFinished(fromUri, file, intent);
        }
    }

    /**
     * Resolves the destination, where a directory gets a file name guessed from the URL, and
     * returns an existing file untouched when overwrite is false. Otherwise it fetches under a
     * Wi-Fi lock and returns the file, or returns null after broadcasting an IOException as ERROR.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) return null;
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // The file name is derived from the source URL. No headers are used.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }
        // This early return sends no DOWNLOADING or PROGRESS, yet onHandleIntent still broadcasts
        // DOWNLOADED for the existing file.
        if (!overwrite && toFile.exists()) return toFile;
        WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (lock != null) {
                // Not reference counted, so the single release in finally undoes the acquire.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // If acquiring is unsupported, the download goes on without the lock.
                    ex.printStackTrace();
                }
            }
            broadcastStarted(fromUri, toFile, originalIntent);
            // A fresh tracker per download, holding a copy of the request so progress broadcasts
            // carry its extras.
            tracker = new ProgressTracker(fromUri, new Intent(originalIntent));
            FileFetcher.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, tracker);
            return toFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), originalIntent);
            return null;
        } finally {
            // Runs on success, on IOException and on any other exception from the fetch, so the
            // lock is released on every exit path.
            if (lock != null && lock.isHeld()) lock.release();
        }
    }

    /**
     * Listener passed to FileFetcher.download: it receives the total size and sets the progress
     * step, and each onProgress call both broadcasts progress and answers whether to stop.
     */
    private final class ProgressTracker implements FileFetcher.FetchListener {

        /**
         * Stays 0 until setTotalBytes is called, which makes the step 2 MiB.
         */
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        /**
         * Set alongside the service flag by onStartCommand and onDestroy, and returned from
         * onProgress.
         */
        volatile boolean cancelled;

        ProgressTracker(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Progress is reported every 5% of the total, but at least every 2 MiB
        @Override
        public final int getProgressStepBytes() {
            // E.g. 100,000,000 total bytes gives a 5,000,000-byte step; 10,000,000 gives 500,000,
            // so the 2,097,152-byte floor applies.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Returns true when the download should stop
        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, no further PROGRESS broadcast is sent.
            if (!cancelled)
                broadcastProgress(fromUri, downloadedBytes, totalBytes, originalIntent);
            return cancelled;
        }
    }

    /**
     * TOTAL_BYTES is 0 when the size was never set.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.taeyeonmusicofalbum.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.nordeto.taeyeonmusicofalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.nordeto.taeyeonmusicofalbum.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.nordeto.taeyeonmusicofalbum.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
