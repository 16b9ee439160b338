/*
 * Drives the episode screen together with AudioService and AudioCacheService. It covers streaming
 * and local playback, pause, seek, rewind and stop, the move to the next track at the end,
 * downloads with and without autoplay, deletion, playback errors, and saving and loading the cache
 * file. open creates the fixture on first use with the feed read, starts the screen on a track and
 * takes both services from the fixture's host. A test that needs a changed playlist or player
 * builds the fixture itself before its first open. Waits use runUntil on player or cache state,
 * and idleFor advances the main looper's clock so that timed screen updates run.
 */
package cloud.torviria.nasseralghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    private PodcastFixture podcast;
    private AudioService audio;
    private AudioCacheService cache;

    private ActivityController<Podcast26186_Episode> open(int track) throws IOException {
        // Keeps any fixture a test built itself, such as one with an altered playlist or a failing
        // player.
        if (podcast == null) {
            podcast = new PodcastFixture(true);
        }
        ActivityController<Podcast26186_Episode> screen = podcast.open(track);
        audio = podcast.android.service(AudioService.class);
        cache = podcast.android.service(AudioCacheService.class);
        return screen;
    }

    private Podcast26186_Episode openAndPlay(int track) throws IOException {
        Podcast26186_Episode screen = open(track).get();
        screen.findViewById(R.id.play).performClick();
        podcast.android.runUntil(() -> audio.isPlaying());
        return screen;
    }

    private void download(int track) {
        cache.downloadFile(podcast.uri(track), false);
        // Waits for DOWNLOADED so that callers can use the file or its state right away.
        podcast.android.runUntil(() -> cache.getState(podcast.uri(track)) == CacheItem.CacheStatus.DOWNLOADED);
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs everything scheduled within that time.
        // With 0 it runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @After
    public void close() {
        podcast.close();
    }

    @Test
    public void thePlayButtonStreamsTheEpisode() throws Exception {
        Podcast26186_Episode screen = openAndPlay(0);
        assertTrue(audio.isStreaming());
        assertEquals(podcast.uri(0), audio.getCurrentItem().fileUri);
        assertEquals("Streaming", PodcastFixture.text(screen, R.id.status_text));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        idleFor(1000);
        // One second of playback shows as 0:01 and moves the seek bar to at least 1000 ms.
        assertEquals("0:01", PodcastFixture.text(screen, R.id.time_current));
        assertTrue(((SeekBar)screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void pauseSeekRewindAndStopReachThePlayerAndTheSavedPosition() throws Exception {
        Podcast26186_Episode screen = openAndPlay(0);
        idleFor(1000);
        screen.findViewById(R.id.pause).performClick();
        podcast.android.runUntil(() -> audio.isPaused());
        assertTrue(audio.getPosition() >= 1000);
        // Pausing writes the player's position into the cache as the episode's progress.
        assertEquals(audio.getPosition(), cache.getProgress(podcast.uri(0)));
        assertEquals("Paused", PodcastFixture.text(screen, R.id.status_text));
        View time = screen.findViewById(R.id.time_current);
        // The time view blinks while paused, so its visibility at 10 ms and at 510 ms must differ.
        idleFor(10);
        boolean hidden = time.getVisibility() == View.INVISIBLE;
        idleFor(500);
        assertTrue(hidden != (time.getVisibility() == View.INVISIBLE));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Called with fromUser true, as a drag would be, so the seek reaches both the player and
        // the saved progress.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idleFor(0);
        assertTrue(audio.getPosition() >= 1500);
        assertEquals(1500, cache.getProgress(podcast.uri(0)));

        shadowOf(screen).clickMenuItem(R.id.rewind);
        idleFor(0);
        // Rewind sets both the player position and the saved progress to 0, and the time view to
        // 0:00.
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache.getProgress(podcast.uri(0)));
        assertEquals("0:00", PodcastFixture.text(screen, R.id.time_current));

        // Selecting this context item must leave the player Stopped with Play shown again and no
        // audio loaded.
        screen.onContextItemSelected(new RoboMenuItem(17));
        podcast.android.runUntil(() -> audio.getPlaybackState() == AudioService.PlaybackState.Stopped);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertFalse(audio.isLoaded());
    }

    @Test
    public void theStatusLineFollowsThePlayerThroughTheAudioCache() throws Exception {
        Podcast26186_Episode screen = openAndPlay(0);
        screen.findViewById(R.id.pause).performClick();
        podcast.android.runUntil(() -> audio.isPaused());
        screen.findViewById(R.id.play).performClick();
        podcast.android.runUntil(() -> audio.isPlaying());
        assertEquals("Streaming", PodcastFixture.text(screen, R.id.status_text));
        shadowOf(screen).clickMenuItem(R.id.stop);
        podcast.android.runUntil(() -> audio.getPlaybackState() == AudioService.PlaybackState.Stopped);
        // After a stop the status line is empty.
        assertEquals("", PodcastFixture.text(screen, R.id.status_text));
        screen.findViewById(R.id.play).performClick();
        podcast.android.runUntil(() -> audio.isPlaying());
        // Playing past the end of track 0 moves the player to track 1, and track 0's cache state
        // becomes STOPPED.
        idleFor(AndroidHost.DURATION_MS + 100);
        podcast.android.runUntil(() -> audio.trackIndex == 1 && audio.isPlaying());
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getState(podcast.uri(0)));
    }

    @Test
    public void attheEndTheNextTrackPlaysAndTheScreenFollows() throws Exception {
        Podcast26186_Episode screen = openAndPlay(0);
        idleFor(AndroidHost.DURATION_MS + 100);
        podcast.android.runUntil(() -> audio.trackIndex == 1 && audio.isPlaying());
        assertEquals("Episode 1: A first tone", PodcastFixture.text(screen, R.id.title_text));
        // Index 1 is the older episode and shows as 2 of 2; the screen follows the player to it.
        assertEquals("2 of 2", PodcastFixture.text(screen, R.id.track_text));
    }

    @Test
    public void goToCurrentTrackShowsTheTrackPlaying() throws Exception {
        openAndPlay(0);
        Podcast26186_Episode other = open(1).get();
        // While track 0 plays, the screen for track 1 offers the playing track and shows its title
        // once that item is chosen.
        assertTrue(shadowOf(other).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
        shadowOf(other).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 2: A second tone", PodcastFixture.text(other, R.id.title_text));
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsFile() throws Exception {
        Podcast26186_Episode screen = open(1).get();
        download(1);
        screen.findViewById(R.id.play).performClick();
        podcast.android.runUntil(() -> audio.isPlaying());
        // Once the episode is downloaded, play uses the local file: local playback, not streaming,
        // and the status reads Playing.
        assertTrue(audio.isLocalPlayback());
        assertFalse(audio.isStreaming());
        assertEquals("Playing", PodcastFixture.text(screen, R.id.status_text));
    }

    @Test
    public void aDownloadStartedWithTheAutoplayIntentPlaysWhenDone() throws Exception {
        Podcast26186_Episode screen = open(1).get();
        String uri = podcast.uri(1);
        // The download intent carries the track to play, so a finished download starts track 1
        // from its local file without a tap.
        cache.startDownload(uri, false, true, Podcast26186.createDownloadIntent(screen, podcast.playlist, 1, "Episode 1", RequestCodes.nextCode()));
        podcast.android.runUntil(() -> audio.isPlaying());
        assertEquals(1, audio.trackIndex);
        assertTrue(audio.isLocalPlayback());
    }

    @Test
    public void inDownloadModeThePlayButtonDownloadsWithProgress() throws Exception {
        podcast = new PodcastFixture(true);
        // Track 0 is pointed at the slow server so that download progress can be seen before
        // release.
        podcast.playlist.getItem(0).fileUri = podcast.slowAudio("/slow.mp3");
        Podcast26186_Episode screen = open(0).get();
        shadowOf(screen).clickMenuItem(R.id.preferences);
        Intent preferences = shadowOf(screen).getNextStartedActivity();
        PodcastPreferences chooser = Robolectric.buildActivity(PodcastPreferences.class, preferences).setup().get();
        ((ListPreference)chooser.findPreference("play_mode")).setValue("DOWNLOAD");
        // The screen is reopened after the preference change so that it reads the new play mode.
        screen = open(0).get();

        screen.findViewById(R.id.play).performClick();
        Podcast26186_Episode shown = screen;
        // While bytes arrive slowly, the status reads like "Downloading x of y" and the cache
        // service stays in the foreground.
        podcast.android.runUntil(() -> PodcastFixture.text(shown, R.id.status_text).matches("Downloading .+ of .+"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.download_progress).getVisibility());
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        assertFalse(shadowOf(cache).isForegroundStopped());

        // Releasing the latch makes the server send the rest at once.
        podcast.release.countDown();
        podcast.android.runUntil(() -> PodcastFixture.text(shown, R.id.status_text).equals("Downloaded"));
        assertEquals(View.GONE, screen.findViewById(R.id.download_progress).getVisibility());
        // The file holds the full 100000 bytes the server sends. Download mode does not start
        // playback.
        assertEquals(100000, new File(cache.getFilePath(podcast.uri(0))).length());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertFalse(audio.isPlaying());
    }

    @Test
    public void aDownloadFinishingWhileAnotherEpisodePlaysKeepsItsOwnPosition() throws Exception {
        openAndPlay(0);
        idleFor(1000);
        open(1);
        download(1);
        podcast.android.settle();
        // The finished download of track 1 must not take over track 0's playing position.
        assertEquals(0, cache.getProgress(podcast.uri(1)));
    }

    @Test
    public void deletingADownloadRemovesItsFile() throws Exception {
        Podcast26186_Episode screen = open(1).get();
        download(1);
        File file = new File(cache.getFilePath(podcast.uri(1)));
        // This context item is expected to delete the downloaded file. settle then lets the status
        // line and the toast update.
        screen.onContextItemSelected(new RoboMenuItem(19));
        podcast.android.runUntil(() -> !file.exists());
        podcast.android.settle();
        assertEquals("Deleted", PodcastFixture.text(screen, R.id.status_text));
        assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(cache.isAvailable(podcast.uri(1)));
    }

    @Test
    public void aPlaybackErrorReachesTheScreen() throws Exception {
        podcast = new PodcastFixture(true);
        // The player fails on this URI, and the screen must show Error with nothing playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(podcast.uri(0)), new IOException("unplayable"));
        Podcast26186_Episode screen = open(0).get();
        screen.findViewById(R.id.play).performClick();
        podcast.android.settle();
        assertEquals("Error", PodcastFixture.text(screen, R.id.status_text));
        assertFalse(audio.isPlaying());
    }

    @Test
    public void theCacheIsSavedWhenTheScreenStops() throws Exception {
        ActivityController<Podcast26186_Episode> screen = open(0);
        // This second open starts playback. The first screen is the one paused and stopped, and it
        // is expected to save the cache.
        openAndPlay(0);
        idleFor(1000);
        screen.get().findViewById(R.id.pause).performClick();
        podcast.android.runUntil(() -> audio.isPaused());
        int paused = audio.getPosition();
        screen.pause().stop();
        File saved = screen.get().getFileStreamPath("audio_cache.dat");
        // Saving happens in the background, so the test waits for the file to appear.
        podcast.android.runUntil(saved::exists);
        try (InputStream in = screen.get().openFileInput("audio_cache.dat")) {
            // The saved progress must equal the position at the time of the pause.
            assertEquals(paused, AudioCacheMap.readFrom(in, 1024).getProgress(podcast.uri(0)));
        }
    }

    @Test
    public void theCacheFileIsLoadedOnBindAndItsPositionAndStatusShown() throws Exception {
        podcast = new PodcastFixture(true);
        AudioCacheMap stored = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        stored.setProgress(podcast.uri(0), 1500);
        stored.setState(podcast.uri(0), CacheItem.CacheStatus.CANCELLED);
        // Written before the screen opens so that the load on bind finds it.
        AudioCacheSaver.writeCacheFile(RuntimeEnvironment.getApplication(), "audio_cache.dat", stored);
        Broadcasts loaded = new Broadcasts("AudioCache.broadcast.LOADED");
        Podcast26186_Episode screen = open(0).get();
        podcast.android.runUntil(() -> loaded.last("AudioCache.broadcast.LOADED") != null);
        // 1500 ms shows as 0:01, with the seek bar at 1500 and the stored CANCELLED shown as the
        // status.
        assertEquals("0:01", PodcastFixture.text(screen, R.id.time_current));
        assertEquals(1500, ((SeekBar)screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("Cancelled", PodcastFixture.text(screen, R.id.status_text));
        screen.findViewById(R.id.play).performClick();
        podcast.android.runUntil(() -> audio.isPlaying());
        // Play resumes from the stored position rather than from 0.
        assertTrue(audio.getPosition() >= 1500);
        assertEquals(1500, cache.getProgress(podcast.uri(0)));
    }
}
