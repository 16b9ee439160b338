package cloud.torviria.nasseralghamidi;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Records a download that finished for a cache file other than the current one: SET_DOWNLOADED
 * marks KEY downloaded in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in
 * its file, else a new one) and writes that file back. Foreground, like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID + 1, AudioCacheSaver.savingNotification(this));
        if (intent == null || !"cloud.torviria.nasseralghamidi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            stopForeground(true);
            return;
        }
        String fileName = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.KEY");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("cloud.torviria.nasseralghamidi.extra.KEY", key);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null && getFileStreamPath(fileName).exists()) {
                try (InputStream in = openFileInput(fileName)) {
                    map = AudioCacheMap.readFrom(in, AudioCacheService.getMaxCacheSize());
                }
            }
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            }
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.writeCacheFile(this, fileName, map);
            broadcast.setAction("cloud.torviria.nasseralghamidi.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("cloud.torviria.nasseralghamidi.extra.PATH", intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.PATH"));
            broadcast.putExtra("cloud.torviria.nasseralghamidi.extra.AUTOPLAY", intent.getBooleanExtra("cloud.torviria.nasseralghamidi.extra.AUTOPLAY", false));
            broadcast.putExtra("cloud.torviria.nasseralghamidi.extra.AUTOPLAY_INTENT", (PendingIntent)intent.getParcelableExtra("cloud.torviria.nasseralghamidi.extra.AUTOPLAY_INTENT"));
        } catch (IOException | RuntimeException e) {
            broadcast.setAction("cloud.torviria.nasseralghamidi.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
