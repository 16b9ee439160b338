/*
 * Robolectric tests that drive the episode screen through download faults and check its status
 * text, broadcasts and foreground state. Each test opens a track through the shared fixture and
 * picks up the cache service it started. It then acts through context menu items or service calls,
 * waits with runUntil or settle for the asynchronous work, and asserts. After each test, close
 * tears the fixture down.
 */
package cloud.torviria.nasseralghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ScreenFaultsTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own fixture.
     */
    private final PodcastFixture podcast = new PodcastFixture(true);
    /**
     * Set by open, so it stays null until a test calls open.
     */
    private AudioCacheService cache;

    public ScreenFaultsTest() throws Exception {
    }

    private Podcast26186_Episode open(int track) {
        Podcast26186_Episode screen = podcast.open(track).get();
        // Looked up only after the screen is opened, so any test that touches the cache must call
        // open first.
        cache = podcast.android.service(AudioCacheService.class);
        return screen;
    }

    @After
    public void close() {
        podcast.close();
    }

    @Test
    public void anUndeletableDownloadShowsItsError() throws Exception {
        Podcast26186_Episode screen = open(1);
        File file = new File(cache.getFilePath(podcast.uri(1)));
        // A child folder makes the download path a nonempty directory, which the delete cannot
        // remove; the expected error names that path.
        assertTrue(new File(file, "inside").mkdirs());
        cache.setCacheFlag(podcast.uri(1), true);
        screen.onContextItemSelected(new RoboMenuItem(19));
        podcast.android.runUntil(() -> PodcastFixture.text(screen, R.id.status_text).startsWith("Error: "));
        assertEquals("Error: Unable to delete file " + file.getPath(), PodcastFixture.text(screen, R.id.status_text));
        assertTrue(file.exists());
    }

    @Test
    public void aDownloadErrorIsRelayedWithItsUri() throws Exception {
        String missing = podcast.feedUrl.replace("feed.xml", "missing.wav");
        // Changed before the screen opens, so the download asks the host for a file it lacks and
        // gets a 404.
        podcast.playlist.getItem(0).fileUri = missing;
        Podcast26186_Episode screen = open(0);
        // Created before the menu action so the error broadcast is recorded.
        Broadcasts broadcasts = new Broadcasts("AudioCache.broadcast.ERROR");
        screen.onContextItemSelected(new RoboMenuItem(12));
        podcast.android.runUntil(() -> broadcasts.last("AudioCache.broadcast.ERROR") != null);
        Intent error = broadcasts.last("AudioCache.broadcast.ERROR");
        assertEquals(missing, Broadcasts.extra(error, "FILE"));
        assertEquals("HTTP 404 Not Found", Broadcasts.extra(error, "ERROR_MESSAGE"));
        assertEquals("Error: HTTP 404 Not Found", PodcastFixture.text(screen, R.id.status_text));
    }

    @Test
    public void aDownloadThatDoesNotStartLeavesNoNotification() throws Exception {
        Podcast26186_Episode screen = open(1);
        cache.downloadFile(podcast.uri(1), false);
        // The file is fully downloaded first, so the later DOWNLOAD intent targets an already
        // cached file and must not bring the service to the foreground.
        podcast.android.runUntil(() -> cache.getState(podcast.uri(1)) == CacheItem.CacheStatus.DOWNLOADED);
        assertTrue(shadowOf(cache).isForegroundStopped());
        Intent download = new Intent("cloud.torviria.nasseralghamidi.AudioCache.action.DOWNLOAD", null, screen, AudioCacheService.class);
        screen.startService(download.putExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI", podcast.uri(1)));
        // No visible change is expected here, so pending work is drained instead of polled for.
        podcast.android.settle();
        assertEquals("Downloaded", PodcastFixture.text(screen, R.id.status_text));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** With the download items off (downloadEnabled), what the two branches refresh is not shown. */
    @Test
    public void theScreenListensForTheCacheLoadedAndDownloading() throws Exception {
        Podcast26186_Episode screen = open(0);
        // Reads the manager's private action-to-receivers map, then only checks that each entry's
        // string form names the screen's receiver class.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        Map<?, ?> receivers = (Map<?, ?>)actions.get(LocalBroadcastManager.getInstance(screen));
        for (String action : new String[] {"LOADED", "DOWNLOADING"}) {
            Object records = receivers.get("cloud.torviria.nasseralghamidi.AudioCache.broadcast." + action);
            assertTrue(action, String.valueOf(records).contains("Podcast26186_Episode$AudioCacheServiceReceiver"));
        }
    }
}
