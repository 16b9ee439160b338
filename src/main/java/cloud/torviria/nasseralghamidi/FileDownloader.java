/*
 * Runs each requested HTTP download on a thread of its own, writing to a ".tmp" file beside the
 * target and renaming it into place only after the whole body has arrived, so the target path
 * never holds a partial file. The cancelled map is the state shared between threads:
 * onStartCommand adds a URI's entry as false before its thread starts, a CANCEL intent sets it to
 * true, the copy loop and the error path read it, and the thread's finally removes it. running
 * counts threads that have not finished, under the service's lock, and the thread that brings it
 * to zero stops the service.
 */
package cloud.torviria.nasseralghamidi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into a temporary file beside TO_PATH, then moves it there. Each
 * download runs on its own thread; its progress and result are broadcast locally, every
 * broadcast carrying FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME back. The CANCEL action stops
 * the download of its FROM_URI. The service stops itself when no download is left.
 */
public class FileDownloader extends Service {

    /**
     * Keyed by FROM_URI; a key is present only while that URI's download thread is live, which is
     * also what makes a second start for the same URI do nothing. It is a concurrent map because
     * the main thread writes it while download threads read it.
     */
    private final Map<String, Boolean> cancelled = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;
    /**
     * Download threads not yet finished; read and changed only inside synchronized blocks on this
     * service.
     */
    private int running;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        final String fromUri = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI");
        if (fromUri == null || fromUri.length() == 0) {
            return START_NOT_STICKY;
        }
        // A CANCEL for a URI with no live download does nothing, so it cannot leave a true entry
        // behind that the check below would then use to drop every later start of that URI.
        if ("cloud.torviria.nasseralghamidi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The download sees the mark before it reads its next bytes.
            if (cancelled.containsKey(fromUri)) {
                cancelled.put(fromUri, true);
            }
            return START_NOT_STICKY;
        }
        // A URI already downloading, or being cancelled, is not started twice; the repeat request
        // is dropped without any broadcast.
        if (cancelled.containsKey(fromUri)) {
            return START_NOT_STICKY;
        }
        // The entry has to exist before the thread starts, because download reads it with get and
        // unboxes the result, and a CANCEL arriving at once must find it.
        cancelled.put(fromUri, false);
        synchronized (this) {
            running++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(intent, fromUri);
                } finally {
                    cancelled.remove(fromUri);
                    synchronized (FileDownloader.this) {
                        if (--running == 0) {
                            stopSelf();
                        }
                    }
                }
            }
        }, "FileDownloader").start();
        return START_NOT_STICKY;
    }

    private void download(Intent request, String fromUri) {
        String toPath = request.getStringExtra("cloud.torviria.nasseralghamidi.extra.TO_PATH");
        File target = new File(toPath);
        // For toPath "/sdcard/x/ep1.mp3" the body goes to "/sdcard/x/ep1.mp3.tmp", so a failed or
        // cancelled download leaves nothing at toPath.
        File temp = new File(toPath + ".tmp");
        // DOWNLOADING is sent before connecting, so listeners hear of the start even when the
        // connection then fails.
        broadcast("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            String accept = request.getStringExtra("cloud.torviria.nasseralghamidi.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            // Any 4xx or 5xx status ends the download with an ERROR such as "HTTP 404 Not Found"
            // before a byte is written.
            if (status >= 400) {
                broadcastError(request, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("cloud.torviria.nasseralghamidi.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, trimmed and lower-cased:
            // "Text/HTML; charset=UTF-8" becomes "text/html", so entries in the list match only
            // when written in lower case.
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(request, "Unacceptable content type " + contentType);
                return;
            }
            // getContentLengthLong gives -1 when the length is unknown. A total of 5,000,000 bytes
            // gives a step of 50,000, about a hundred PROGRESS broadcasts; a total of 50 gives
            // max(1, 0) = 1.
            long total = connection.getContentLengthLong();
            // PROGRESS is sent for each hundredth of the total, or each 64 kB when it is unknown.
            long progressStep = total > 0 ? Math.max(1, total / 100) : 65536;
            long received = 0;
            long lastProgress = 0;
            // The result of mkdirs is not checked; a folder that cannot be made surfaces as an
            // IOException when the temporary file is opened.
            File folder = target.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            InputStream in = connection.getInputStream();
            try (OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                // The cancel mark is checked before every read, so a cancel stops the copy within
                // one 8 kB buffer.
                while (!cancelled.get(fromUri) && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    received += n;
                    if (received - lastProgress >= progressStep) {
                        lastProgress = received;
                        broadcastProgress(request, received, total);
                    }
                }
            } finally {
                in.close();
            }
            // A cancelled copy deletes its partial temporary file and sends CANCELLED in place of
            // any result.
            if (cancelled.get(fromUri)) {
                temp.delete();
                broadcast("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.CANCELLED", request);
                return;
            }
            // One last PROGRESS with the full count, since the final chunk seldom lands exactly on
            // a step.
            broadcastProgress(request, received, total);
            // The file reaches toPath only through this rename; when it fails, the temporary file
            // is removed and ERROR is sent.
            if (!temp.renameTo(target)) {
                temp.delete();
                broadcastError(request, "Unable to move the download to " + toPath);
                return;
            }
            // DOWNLOADED carries back the request's AUTOPLAY flag, false when absent, and its
            // AUTOPLAY_INTENT for the receiver to act on.
            Intent intent = newBroadcast("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.DOWNLOADED", request);
            intent.putExtra("cloud.torviria.nasseralghamidi.extra.AUTOPLAY", request.getBooleanExtra("cloud.torviria.nasseralghamidi.extra.AUTOPLAY", false));
            intent.putExtra("cloud.torviria.nasseralghamidi.extra.AUTOPLAY_INTENT", (PendingIntent)request.getParcelableExtra("cloud.torviria.nasseralghamidi.extra.AUTOPLAY_INTENT"));
            broadcastManager.sendBroadcast(intent);
        } catch (IOException | RuntimeException e) {
            temp.delete();
            if (cancelled.get(fromUri)) {
                broadcast("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.CANCELLED", request);
            } else {
                broadcastError(request, e.getMessage() != null ? e.getMessage() : e.toString());
            }
        } finally {
            // Runs on every path out of the try, including the early returns for a bad status or
            // content type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every broadcast echoes the three request extras, so a receiver can tell which download it
     * concerns.
     */
    private Intent newBroadcast(String action, Intent request) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI", request.getStringExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI"));
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.TO_PATH", request.getStringExtra("cloud.torviria.nasseralghamidi.extra.TO_PATH"));
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("cloud.torviria.nasseralghamidi.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcast(String action, Intent request) {
        broadcastManager.sendBroadcast(newBroadcast(action, request));
    }

    private void broadcastProgress(Intent request, long received, long total) {
        Intent intent = newBroadcast("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.PROGRESS", request);
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.PROGRESS_BYTES", received);
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = newBroadcast("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
