package cloud.torviria.nasseralghamidi;

/** What a client reads from the audio cache: saved positions and cache states by episode URI. */
public interface AudioCacheControl {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }

    int getProgress(String uri);

    CacheItem.CacheStatus getState(String uri);
}
