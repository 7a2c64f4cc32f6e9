/*
 * A started service that fetches files over HTTP, with one Download per source URI kept in the
 * downloads map. onStartCommand runs on the main thread and either cancels an entry or starts a
 * worker thread for a new URI. Each worker fetches, renames the part file and broadcasts its
 * result, then posts back to the main thread to drop its map entry, start a queued retry and stop
 * the service once the map is empty. The map and the retry field are only touched on the main
 * thread; cancel and the worker share only the Download's own lock.
 */
package com.mivorio.dev627090.app638747;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, each download on its own thread, and broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR. The file is written under TO_PATH.part and renamed once
 * complete. A CANCEL for FROM_URI is handled on the main thread as soon as it arrives, so it
 * never waits behind a download.
 */
public class FileDownloader extends Service
{
    /**
     * The loop follows at most five redirects, counting from 0. If a sixth 3xx arrives it is kept
     * as the final answer and fails the 2xx check, for example as "HTTP 302".
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Created with the looper of the thread that constructs the service, which is the main thread.
     * Workers post through it so that the map is never touched from their threads.
     */
    private final Handler handler = new Handler();
    /**
     * Holds at most one Download per URI. An entry stays in the map after a cancel until its
     * worker has fully finished.
     */
    private final HashMap<String, Download> downloads = new HashMap<>();
    /**
     * stopSelf only stops the service when given the newest start id. Passing the latest id seen
     * lets the service stop as soon as the map is empty.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; the service is only driven by start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        lastStartId = startId;
        String fromUri = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.FROM_URI");

        if ("com.mivorio.dev627090.app638747.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            Download download = downloads.get(fromUri);
            // cancel() returns false once the worker has ended, so a late CANCEL for a finished
            // download sends nothing. A CANCEL for an unknown URI is ignored silently.
            if (download != null && download.cancel())
            {
                broadcast("CANCELLED", download, null);
            }
        }
        else if (fromUri != null)
        {
            // A second request for a URI already being downloaded is answered by the first one.
            // A request for a cancelled one starts once its worker has finished.
            Download existing = downloads.get(fromUri);
            // When the existing download is running, the new intent is dropped along with its
            // TO_PATH and AUTOPLAY. When it is cancelled, only the last request made while it
            // winds down is kept as the retry.
            if (existing == null) startDownload(intent);
            else if (existing.isCancelled()) existing.retry = intent;
        }
        // Runs after every command, so a CANCEL for an unknown URI, or an intent without FROM_URI,
        // still lets an idle service stop.
        stopIfIdle();

        // After the process is killed the service is not recreated. Downloads in flight at that
        // time end without any broadcast.
        return START_NOT_STICKY;
    }

    private void startDownload(Intent intent)
    {
        Download download = new Download(intent);
        // The entry is added on the main thread before the worker starts. The worker's removal is
        // posted back to this same thread, so it can only run after this put.
        downloads.put(download.fromUri, download);
        new Thread(download, "FileDownloader").start();
    }

    private void stopIfIdle()
    {
        if (downloads.isEmpty()) stopSelf(lastStartId);
    }

    private void broadcast(String name, Download download, String errorMessage)
    {
        Intent intent = new Intent("com.mivorio.dev627090.app638747.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Restricting the broadcast to this package keeps other apps' receivers from getting it.
        intent.setPackage(getPackageName());
        intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", download.fromUri);
        intent.putExtra("com.mivorio.dev627090.app638747.extra.TO_PATH", download.toPath);
        intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", download.autoPlay);
        // Present only on ERROR broadcasts.
        if (errorMessage != null) intent.putExtra("com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    /**
     * One download. Its end is decided once, under its lock: either cancel() or the worker's own
     * finish wins, so a cancelled download never reports DOWNLOADED or ERROR.
     */
    private class Download implements Runnable
    {
        final String fromUri;
        final String toPath;
        final String acceptHeader;
        final boolean autoPlay;
        final boolean overwrite;
        /**
         * Null when the extra is absent, in which case no content type is refused.
         */
        final ArrayList<String> unacceptableMimeTypes;

        /**
         * Set exactly once, by cancel() or by the end of run(), always under this Download's lock.
         */
        private boolean ended;
        private boolean cancelled;
        // Accessed on the main thread only.
        Intent retry;

        Download(Intent intent)
        {
            fromUri = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.FROM_URI");
            toPath = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.TO_PATH");
            acceptHeader = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.ACCEPT_HEADER");
            autoPlay = intent.getBooleanExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", false);
            overwrite = intent.getBooleanExtra("com.mivorio.dev627090.app638747.extra.OVERWRITE", false);
            unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev627090.app638747.extra.UNACCEPTABLE_MIME_TYPES");
        }

        synchronized boolean cancel()
        {
            // Called on the main thread and cannot interrupt a blocked connect or read. The worker
            // sees the flag at its next check, which can be up to the 15 s timeout later.
            if (ended) return false;
            ended = true;
            cancelled = true;
            return true;
        }

        synchronized boolean isCancelled()
        {
            return cancelled;
        }

        @Override
        public void run()
        {
            String errorMessage = null;
            // For example, a toPath of /d/a.mp3 gives a part file of /d/a.mp3.part.
            File part = new File(toPath + ".part");
            try
            {
                // Without OVERWRITE an existing file is kept and counts as downloaded.
                if (overwrite || !new File(toPath).exists())
                {
                    errorMessage = fetch(part);
                }
            }
            catch (IOException e)
            {
                // Timeouts and malformed URLs are IOExceptions too, so they are reported here as
                // ERROR.
                errorMessage = "Download of " + fromUri + " failed: " + e;
            }

            boolean report;
            synchronized (this)
            {
                // When cancel() has already won, report is false: the rename is skipped, the part
                // file is deleted and nothing more is broadcast.
                report = !ended;
                ended = true;
                // If the body was skipped because the file already exists, part is absent and the
                // existing file is reported as DOWNLOADED unchanged.
                if (report && errorMessage == null && part.exists() && !part.renameTo(new File(toPath)))
                {
                    errorMessage = "Unable to write " + toPath;
                }
            }
            // After a successful rename the part file no longer exists. This only removes what an
            // error or a cancel left behind.
            part.delete();
            if (report) broadcast(errorMessage == null ? "DOWNLOADED" : "ERROR", this, errorMessage);

            // A retry is started only from here, after this worker has deleted its part file. Two
            // workers therefore never write the same part file.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    downloads.remove(fromUri);
                    if (retry != null) startDownload(retry);
                    stopIfIdle();
                }
            });
        }

        /**
         * Writes the answer to part. Returns an error message, or null when the whole body was
         * written or the download was cancelled.
         */
        private String fetch(File part) throws IOException
        {
            URL url = new URL(fromUri);
            HttpURLConnection connection = null;
            // Redirects are followed here, because HttpURLConnection does not follow one that
            // switches between http and https.
            for (int redirects = 0; ; redirects++)
            {
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // The loop stops on a non-3xx code, on a 3xx without Location, or once the limit
                // is reached.
                if (code < 300 || code >= 400 || location == null || redirects == MAX_REDIRECTS) break;
                connection.disconnect();
                url = new URL(url, location);
            }
            try
            {
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300)
                {
                    // For example a 404, or a 3xx left over when the redirect limit was hit.
                    return "Download of " + fromUri + " failed: HTTP " + code;
                }
                String contentType = connection.getContentType();
                if (contentType != null && unacceptableMimeTypes != null)
                {
                    // "Audio/MPEG; charset=x" becomes "audio/mpeg" and is then compared
                    // case-insensitively with each refused type.
                    String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                    for (String unacceptable : unacceptableMimeTypes)
                    {
                        if (mimeType.equals(unacceptable.toLowerCase(Locale.ROOT)))
                        {
                            return "Download of " + fromUri + " failed: unacceptable type " + mimeType;
                        }
                    }
                }

                // Once cancelled, no DOWNLOADING may follow the CANCELLED answer.
                synchronized (this)
                {
                    // A cancel that arrives before the body starts returns with no part file
                    // created and no DOWNLOADING sent.
                    if (cancelled) return null;
                    broadcast("DOWNLOADING", this, null);
                }

                InputStream in = connection.getInputStream();
                // Creates or truncates the part file, so a leftover from an earlier attempt is
                // overwritten.
                OutputStream out = new FileOutputStream(part);
                try
                {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The flag is checked before each read, so after a cancel at most the chunk
                    // already being read is written.
                    while (!isCancelled() && (count = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, count);
                    }
                }
                finally
                {
                    out.close();
                    in.close();
                }
                // Also returned after a cancel in the middle of the copy. run() tells the two
                // cases apart by ended, which is already true after a cancel.
                return null;
            }
            finally
            {
                connection.disconnect();
            }
        }
    }
}
