/*
 * Exercises the cache map through AudioCacheService. It checks that the least recently used entry
 * is dropped past the size limit, and that a dropped entry's file is deleted. It checks that an
 * unnamed map is merged into a stored one on switchCurrentFile, and that only real state changes
 * broadcast and start a save. JUnit builds a new instance per test, so each test gets its own
 * AndroidHost and service. Idling the main looper is what lets queued broadcasts arrive before the
 * assertions.
 */
package cloud.torviria.nasseralghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final AndroidHost android = new AndroidHost();
    private final AudioCacheService service = android.service(AudioCacheService.class);

    @Test
    public void theLeastRecentlyUsedEntryIsDroppedPastTheLimitWithItsFile() throws Exception {
        Broadcasts broadcasts = new Broadcasts("AudioCache.broadcast.DELETED");
        File file = new File(service.getFilePath("http://host/kept.mp3"));
        file.getParentFile().mkdirs();
        // The file has to exist first so that its removal on eviction can be seen later.
        assertTrue(file.createNewFile());
        service.setCacheFlag("http://host/kept.mp3", true);
        service.setProgress("http://host/first-out.mp3", 1);
        // Reading kept's progress counts as a use, so first-out becomes the least recently used
        // entry.
        service.getProgress("http://host/kept.mp3");
        // With a limit of N, kept, first-out and entries 2 to N make N+1 entries, one over the
        // limit. So only first-out is dropped and kept's file survives.
        for (int i = 2; i <= AudioCacheService.getMaxCacheSize(); i++) {
            service.setProgress("http://host/" + i + ".mp3", i);
        }
        assertEquals(0, service.getProgress("http://host/first-out.mp3"));
        assertTrue(file.exists());

        // Kept is now the oldest entry, so this one-over insert evicts it. Because it was flagged
        // as cached, its file is deleted and a DELETED broadcast names both the URI and the path.
        service.setProgress("http://host/one-more.mp3", 1);
        // The DELETED broadcast only reaches the receiver once the main looper runs its queued
        // work.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isAvailable("http://host/kept.mp3"));
        assertFalse(file.exists());
        Intent deleted = broadcasts.last("AudioCache.broadcast.DELETED");
        assertEquals("http://host/kept.mp3", Broadcasts.extra(deleted, "FROM_URI"));
        assertEquals(file.getPath(), Broadcasts.extra(deleted, "TO_PATH"));
    }

    @Test
    public void switchingFromAnUnnamedMapMergesItsNewerEntries() {
        AudioCacheMap stored = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        stored.setProgress("http://host/a.mp3", 100);
        stored.setState("http://host/b.mp3", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheService.putCacheMap("audio_cache.dat", stored);
        // No cache file is current yet, so this lands in the service's unnamed map. It is written
        // after the stored 100.
        service.setProgress("http://host/a.mp3", 500);

        // The switch merges the two maps: a keeps the newer 500, b comes from the stored map, and
        // an unknown URI reads NONE.
        service.switchCurrentFile("audio_cache.dat");
        assertEquals(500, service.getProgress("http://host/a.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getState("http://host/b.mp3"));
        assertEquals(CacheItem.CacheStatus.NONE, service.getState("http://host/c.mp3"));
    }

    @Test
    public void aStateChangeIsBroadcastAndSavedButAPositionChangeIsNot() {
        Broadcasts broadcasts = new Broadcasts("AudioCache.broadcast.STATUS_CHANGE");
        service.switchCurrentFile("audio_cache.dat");
        android.settle();
        // Clears the services started by the switch, so that peekNextStartedService later sees
        // only a saver started by requestSave.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        service.setProgress("http://host/a.mp3", 1500);
        // A position-only change must neither broadcast nor start the saver.
        AudioCacheService.requestSave(service, service);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(broadcasts.last("AudioCache.broadcast.STATUS_CHANGE"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        service.setState("http://host/a.mp3", CacheItem.CacheStatus.PAUSED);
        // Setting the same state again is not a change, so exactly one STATUS_CHANGE broadcast is
        // expected.
        service.setState("http://host/a.mp3", CacheItem.CacheStatus.PAUSED);
        AudioCacheService.requestSave(service, service);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.received.size());
        assertEquals("PAUSED", Broadcasts.extra(broadcasts.received.get(0), "STATUS"));
        assertEquals("http://host/a.mp3", Broadcasts.extra(broadcasts.received.get(0), "FILE"));
        Intent save = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertNotNull(save);
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
    }
}
