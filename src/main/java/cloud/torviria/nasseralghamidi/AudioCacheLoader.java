package cloud.torviria.nasseralghamidi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file FILENAME into an AudioCacheMap off the main thread and
 * registers it with AudioCacheService.putCacheMap. The result is broadcast with FILENAME and
 * MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FILENAME");
        String result;
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            result = "cloud.torviria.nasseralghamidi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try (InputStream in = openFileInput(fileName)) {
                AudioCacheService.putCacheMap(fileName, AudioCacheMap.readFrom(in, AudioCacheService.getMaxCacheSize()));
                result = "cloud.torviria.nasseralghamidi.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                result = "cloud.torviria.nasseralghamidi.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent();
        broadcast.setAction(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("cloud.torviria.nasseralghamidi.extra.FILENAME", fileName);
        broadcast.putExtra("cloud.torviria.nasseralghamidi.extra.MERGE_AND_DELETE", intent.getBooleanExtra("cloud.torviria.nasseralghamidi.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
