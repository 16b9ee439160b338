package cloud.torviria.nasseralghamidi;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: whether the episode's file is downloaded, its cache status and
 * the saved playback position in milliseconds.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE(0),
        READY(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        STREAMING(R.string.status_streaming);

        private final int labelResId;

        CacheStatus(int labelResId) {
            this.labelResId = labelResId;
        }

        /** The status line the episode screen shows; "" for a status with no label. */
        public String getLabel(Context context) {
            return labelResId != 0 ? context.getString(labelResId) : "";
        }
    }

    public boolean cached;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    public String tempPath = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
