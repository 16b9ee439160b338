/*
 * Drives AudioCacheService end to end against the podcast host from PodcastFixture. It covers
 * downloads into the external cache folder, HTML and cancellation failures, and saving and
 * reloading the cache file in a new host. It also covers merging another cache file and downloads
 * that finish after the current file changed. start builds the fixture without reading the feed,
 * makes audio_cache.dat current and settles, so most tests begin with that file loaded. Results
 * are awaited with runUntil on service state, broadcasts or file existence, and the fixture's
 * servers are closed after each test.
 */
package cloud.torviria.nasseralghamidi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest {
    private PodcastFixture podcast;
    private AudioCacheService service;

    private void start() throws Exception {
        podcast = new PodcastFixture(false);
        service = podcast.android.service(AudioCacheService.class);
        service.switchCurrentFile("audio_cache.dat");
        podcast.android.settle();
    }

    @After
    public void stop() {
        podcast.close();
    }

    /**
     * Reads a saved cache file straight from app storage, with the service's size limit, bypassing
     * the service's in-memory maps.
     */
    private AudioCacheMap readCacheFile(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().openFileInput(name)) {
            return AudioCacheMap.readFrom(in, AudioCacheService.getMaxCacheSize());
        }
    }

    @Test
    public void aDownloadLandsInTheCacheFolder() throws Exception {
        start();
        String uri = podcast.feedUrl.replace("feed.xml", "episode1.wav");
        assertTrue(service.downloadFile(uri, false));
        // A running download keeps the service in the foreground with a notification. The last
        // assertion checks that it leaves the foreground once done.
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        podcast.android.runUntil(() -> service.getState(uri) == CacheItem.CacheStatus.DOWNLOADED);
        File file = new File(service.getFilePath(uri));
        assertEquals(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "audio_cache"), file.getParentFile());
        // The cached bytes must equal the served stub byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/podcast/episode1.wav").toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(service.isAvailable(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadRequestedBeforeAnyCacheFileIsChosenIsKept() throws Exception {
        podcast = new PodcastFixture(false);
        service = podcast.android.service(AudioCacheService.class);
        String uri = podcast.feedUrl.replace("feed.xml", "episode1.wav");
        // The download is asked for before any cache file is current, and its entry must survive
        // the later switch.
        service.downloadFile(uri, false);
        service.switchCurrentFile("audio_cache.dat");
        podcast.android.runUntil(() -> service.isAvailable(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getState(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlPageInsteadOfAudioEndsInError() throws Exception {
        start();
        Broadcasts broadcasts = new Broadcasts("AudioCache.broadcast.ERROR");
        // The test server answers .html paths with a text/html page. The service must reject it
        // with an error that names that type and leave no file.
        String uri = podcast.slowAudio("/episode.html");
        service.downloadFile(uri, false);
        podcast.android.runUntil(() -> service.getState(uri) == CacheItem.CacheStatus.ERROR);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertEquals(uri, Broadcasts.extra(broadcasts.last("AudioCache.broadcast.ERROR"), "FILE"));
        assertTrue(Broadcasts.extra(broadcasts.last("AudioCache.broadcast.ERROR"), "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void aCancelledDownloadEndsCancelled() throws Exception {
        start();
        // The slow server sends 1000 bytes at a time, waiting up to 20 ms between chunks until
        // released. So the download is still running when it is cancelled.
        String uri = podcast.slowAudio("/long.mp3");
        service.downloadFile(uri, false);
        podcast.android.runUntil(() -> service.getState(uri) == CacheItem.CacheStatus.DOWNLOADING);
        service.cancelDownload(uri);
        podcast.android.runUntil(() -> service.getState(uri) == CacheItem.CacheStatus.CANCELLED);
        // Neither a partial .tmp file nor an available entry may remain after the cancel.
        assertFalse(new File(service.getFilePath(uri) + ".tmp").exists());
        assertFalse(service.isAvailable(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theCacheFileIsSavedAndLoadedBack() throws Exception {
        start();
        service.setProgress("http://host/a.mp3", 4200);
        service.setCacheFlag("http://host/a.mp3", true);
        service.setState("http://host/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
        Broadcasts saved = new Broadcasts("AudioCache.broadcast.SAVED");
        // The save is requested by intent and confirmed by the SAVED broadcast. It must complete
        // before the new host reads the file.
        service.startService(new Intent("cloud.torviria.nasseralghamidi.AudioCache.action.SAVE_CACHE", null, service, AudioCacheService.class));
        podcast.android.runUntil(() -> saved.last("AudioCache.broadcast.SAVED") != null);

        // The app again in a new process: a new service loads the file when it is made current.
        AndroidHost again = new AndroidHost();
        // Registered before the switch so that the LOADED broadcast cannot be missed.
        Broadcasts loaded = new Broadcasts("AudioCache.broadcast.LOADED");
        AudioCacheService restarted = again.service(AudioCacheService.class);
        restarted.switchCurrentFile("audio_cache.dat");
        again.runUntil(() -> loaded.last("AudioCache.broadcast.LOADED") != null);
        assertEquals(4200, restarted.getProgress("http://host/a.mp3"));
        assertTrue(restarted.isAvailable("http://host/a.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, restarted.getState("http://host/a.mp3"));
    }

    @Test
    public void anotherCacheFileIsMergedOnceAndDeleted() throws Exception {
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        old.setProgress("http://host/old.mp3", 700);
        // Written before start so that the file is already on disk when it is merged.
        AudioCacheSaver.writeCacheFile(RuntimeEnvironment.getApplication(), "Podcast26186_cache.dat", old);
        start();
        File file = service.getFileStreamPath("Podcast26186_cache.dat");
        // The merge is expected to delete the merged file, which is why the test waits for the
        // file to vanish.
        service.loadAndMerge("Podcast26186_cache.dat");
        podcast.android.runUntil(() -> !file.exists());
        assertEquals(700, service.getProgress("http://host/old.mp3"));
        // The merged entry must also appear in the map stored under audio_cache.dat, and no map
        // may remain under the merged file's name.
        assertEquals(700, AudioCacheService.getCacheMap("audio_cache.dat").getProgress("http://host/old.mp3"));
        assertNull(AudioCacheService.getCacheMap("Podcast26186_cache.dat"));

        // With the file gone, a second merge request must start no service.
        service.loadAndMerge("Podcast26186_cache.dat");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void aDownloadForAFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        start();
        Broadcasts broadcasts = new Broadcasts("AudioCache.broadcast.DOWNLOADED");
        String uri = podcast.feedUrl.replace("feed.xml", "episode2.wav");
        service.downloadFile(uri, false);
        // Switches while the download is still running. The result is still recorded in
        // audio_cache.dat, the file that was current when the download started.
        service.switchCurrentFile("other.dat");
        podcast.android.runUntil(() -> broadcasts.last("AudioCache.broadcast.DOWNLOADED") != null);
        AudioCacheMap recorded = readCacheFile("audio_cache.dat");
        assertTrue(recorded.isAvailable(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, recorded.getState(uri));
        assertTrue(new File(service.getFilePath(uri)).exists());
        // The now-current map does not get the entry, even though the downloaded file is on disk.
        assertFalse(service.isAvailable(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadForAFileNoLongerCurrentIsNoLongerPending() throws Exception {
        start();
        Broadcasts broadcasts = new Broadcasts("FileDownloader.broadcast.ERROR");
        // The host does not serve this path, so the download fails.
        String uri = podcast.feedUrl.replace("feed.xml", "missing.wav");
        service.downloadFile(uri, false);
        service.switchCurrentFile("other.dat");
        podcast.android.runUntil(() -> broadcasts.last("FileDownloader.broadcast.ERROR") != null);
        assertFalse(service.isPending(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
