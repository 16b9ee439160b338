/*
 * Checks the start screen and its helpers. The feed is listed and a tap opens the episode screen,
 * and a feed that cannot be read shows a message and sets no playlist. Up returns to the start
 * screen, and the time, duration and feed date helpers give fixed results for fixed input.
 */
package cloud.torviria.nasseralghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastStartTest {

    @Test
    public void feedIsListedAndATapOpensTheEpisodeScreen() throws Exception {
        try (PodcastFixture podcast = new PodcastFixture(false)) {
            Podcast26186 start = Robolectric.buildActivity(Podcast26186.class).setup().get();
            ListView list = start.findViewById(R.id.episode_list);
            podcast.android.runUntil(() -> list.getAdapter() != null);
            // Item 0 is the newer episode, so position 1 is Episode 1.
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("Episode 2: A second tone", list.getAdapter().getItem(0));

            list.performItemClick(null, 1, 1);
            Intent tap = shadowOf(start).getNextStartedActivity();
            assertEquals(Podcast26186_Episode.class.getName(), tap.getComponent().getClassName());
            // The fixture was built without reading the feed, so it takes the playlist the start
            // screen set. That is what lets uri work.
            podcast.playlist = Podcast26186_PlaylistManager.getCurrentPlaylist();
            Podcast26186_Episode screen = Robolectric.buildActivity(Podcast26186_Episode.class, tap).setup().get();
            assertEquals("Episode 1: A first tone", PodcastFixture.text(screen, R.id.title_text));
            assertEquals("2 of 2", PodcastFixture.text(screen, R.id.track_text));
            // Matches either a relative age or a month name, depending on how the date is shown
            // relative to now.
            assertTrue(PodcastFixture.text(screen, R.id.date_text).matches(".*(ago|Dec).*"));
            assertEquals("Two seconds of a 440 Hz tone.", PodcastFixture.text(screen, R.id.description_text));
            assertEquals("0:02", PodcastFixture.text(screen, R.id.time_total));
            assertEquals(podcast.feedUrl.replace("feed.xml", "episode1.wav"), podcast.uri(1));
        }
    }

    @Test
    public void anUnreadableFeedShowsAMessage() {
        // There is no fixture, so nothing serves the feed address and reading the feed fails.
        AndroidHost android = new AndroidHost();
        Podcast26186 start = Robolectric.buildActivity(Podcast26186.class).setup().get();
        View message = start.findViewById(R.id.message_text);
        android.runUntil(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(start.getString(R.string.error_feed_unreadable), PodcastFixture.text(start, R.id.message_text));
        assertNull(Podcast26186_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void upReturnsToThePodcast() throws Exception {
        try (PodcastFixture podcast = new PodcastFixture(true)) {
            Podcast26186_Episode screen = podcast.open(0).get();
            assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            shadowOf(screen).clickMenuItem(android.R.id.home);
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(Podcast26186.class.getName(), up.getComponent().getClassName());
            // CLEAR_TOP returns to an existing start screen instead of stacking a new one, and the
            // episode screen finishes.
            assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void timesAndSizesAreFormattedForTheScreen() {
        // formatTime truncates 999 ms to 0:00. formatDuration takes seconds, so 95 gives 1:35, and
        // 3723000 ms is 1 h 2 min 3 s.
        assertEquals("0:00", TimeFormatter.formatTime(999));
        assertEquals("1:35", TimeFormatter.formatDuration(95));
        assertEquals("1:02:03", TimeFormatter.formatTime(3723000));
        // A value past the int range is clamped to Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, TimeFormatter.toProgressValue(5_000_000_000L));
        assertEquals(1, Podcast26186.parseSeconds("0:01"));
        // 1:01:35 is 3600 + 60 + 35 = 3695 seconds, and text that is not a time gives 0.
        assertEquals(3695, Podcast26186.parseSeconds("1:01:35"));
        assertEquals(0, Podcast26186.parseSeconds("soon"));
    }

    @Test
    public void feedDatesAreParsedOrRejectedWhole() {
        Date date = DateParser.parse("Mon, 07 Dec 2026 09:00:00 +0000");
        assertEquals(1796634000000L, date.getTime());
        // The same instant in three formats; 10:00 at +01:00 equals 09:00 UTC.
        assertEquals(date, DateParser.parse("7 Dec 2026 09:00:00 GMT"));
        assertEquals(date, DateParser.parse("2026-12-07T10:00:00+01:00"));
        // A day/month/year form and trailing text both give null rather than a partial result.
        assertNull(DateParser.parse("07/12/2026"));
        assertNull(DateParser.parse("Mon, 07 Dec 2026 09:00:00 +0000 and more"));
    }
}
