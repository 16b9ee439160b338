package cloud.torviria.nasseralghamidi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that app-private
 * file. It is started as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    static final int NOTIFICATION_ID = 0x26186;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a foreground save, on AudioCacheService's "audio_cache" channel. */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.status_saving)).setSmallIcon(android.R.drawable.stat_sys_download).setOnlyAlertOnce(true).setShowWhen(false).build();
    }

    /** Writes the map to a temporary file first, so a failed write leaves the old file whole. */
    static void writeCacheFile(Context context, String fileName, AudioCacheMap map) throws IOException {
        try (OutputStream out = context.openFileOutput(fileName + ".tmp", Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
        File temp = context.getFileStreamPath(fileName + ".tmp");
        if (!temp.renameTo(context.getFileStreamPath(fileName))) {
            temp.delete();
            throw new IOException("Unable to write " + fileName);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, savingNotification(this));
        String fileName = intent != null ? intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FILENAME") : null;
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result;
        if (map == null) {
            result = "cloud.torviria.nasseralghamidi.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                writeCacheFile(this, fileName, map);
                result = "cloud.torviria.nasseralghamidi.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                result = "cloud.torviria.nasseralghamidi.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent();
        broadcast.setAction(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("cloud.torviria.nasseralghamidi.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
