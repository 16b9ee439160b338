package cloud.torviria.nasseralghamidi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest {
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private TestPodcast podcast;
    private AudioCacheService service;

    private void start() throws Exception {
        podcast = new TestPodcast(false);
        service = podcast.android.service(AudioCacheService.class);
        service.switchCurrentFile("audio_cache.dat");
        podcast.android.settle();
    }

    /** A server of the test's own: an HTML page, and audio that comes slowly until the test ends. */
    private String serve(String path) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, html ? 0 : 100000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int sent = 0; sent < 100000 && !release.await(20, TimeUnit.MILLISECONDS); sent += 1000) {
                    out.write(new byte[1000]);
                    out.flush();
                }
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @After
    public void stop() {
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
        if (podcast != null) {
            podcast.close();
        }
    }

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
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        podcast.android.runUntil(() -> service.getState(uri) == CacheItem.CacheStatus.DOWNLOADED);
        File file = new File(service.getFilePath(uri));
        assertEquals(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "audio_cache"), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File("stubs/podcast/episode1.wav").toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(service.isAvailable(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlPageInsteadOfAudioEndsInError() throws Exception {
        start();
        Broadcasts broadcasts = new Broadcasts("AudioCache.broadcast.ERROR");
        String uri = serve("/episode.html");
        service.downloadFile(uri, false);
        podcast.android.runUntil(() -> service.getState(uri) == CacheItem.CacheStatus.ERROR);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertEquals(uri, Broadcasts.extra(broadcasts.last("AudioCache.broadcast.ERROR"), "FILE"));
        assertTrue(Broadcasts.extra(broadcasts.last("AudioCache.broadcast.ERROR"), "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void aCancelledDownloadEndsCancelled() throws Exception {
        start();
        String uri = serve("/long.mp3");
        service.downloadFile(uri, false);
        podcast.android.runUntil(() -> service.getState(uri) == CacheItem.CacheStatus.DOWNLOADING);
        service.cancelDownload(uri);
        podcast.android.runUntil(() -> service.getState(uri) == CacheItem.CacheStatus.CANCELLED);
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
        service.startService(new Intent("cloud.torviria.nasseralghamidi.AudioCache.action.SAVE_CACHE", null, service, AudioCacheService.class));
        podcast.android.runUntil(() -> saved.last("AudioCache.broadcast.SAVED") != null);

        // The app again in a new process: a new service loads the file when it is made current.
        AndroidHost again = new AndroidHost();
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
        AudioCacheSaver.writeCacheFile(RuntimeEnvironment.getApplication(), "Podcast26186_cache.dat", old);
        start();
        File file = service.getFileStreamPath("Podcast26186_cache.dat");
        service.loadAndMerge("Podcast26186_cache.dat");
        podcast.android.runUntil(() -> !file.exists());
        assertEquals(700, service.getProgress("http://host/old.mp3"));
        assertEquals(700, AudioCacheService.getCacheMap("audio_cache.dat").getProgress("http://host/old.mp3"));
        assertNull(AudioCacheService.getCacheMap("Podcast26186_cache.dat"));

        service.loadAndMerge("Podcast26186_cache.dat");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void aDownloadForAFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        start();
        Broadcasts broadcasts = new Broadcasts("AudioCache.broadcast.DOWNLOADED");
        String uri = podcast.feedUrl.replace("feed.xml", "episode2.wav");
        service.downloadFile(uri, false);
        service.switchCurrentFile("other.dat");
        podcast.android.runUntil(() -> broadcasts.last("AudioCache.broadcast.DOWNLOADED") != null);
        AudioCacheMap recorded = readCacheFile("audio_cache.dat");
        assertTrue(recorded.isAvailable(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, recorded.getState(uri));
        assertTrue(new File(service.getFilePath(uri)).exists());
        assertFalse(service.isAvailable(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
