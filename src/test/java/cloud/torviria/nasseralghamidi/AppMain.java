/*
 * Builds a Robolectric session in a fixed order: AndroidHost first, which resets static state and
 * connects the services, then the feed host, then the podcast screen, whose background feed read
 * is awaited before the titles are printed. The intent recorded for the tap is used to build the
 * episode screen directly, since Robolectric records a started activity without launching it.
 */
package cloud.torviria.nasseralghamidi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (`mvn -q test-compile exec:exec`): serves the podcast in stubs/podcast with the
 * stand-in host, opens Podcast26186 as Android would under Robolectric, prints the listed
 * episodes, taps the first and prints what the episode screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppMain {
    /**
     * Running this class through JUnit lets the Robolectric runner set up the Android environment;
     * failure traces go to stderr and the exit code is 1 if any test fails.
     */
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(AppMain.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        AndroidHost android = new AndroidHost();
        PodcastHost host = PodcastHost.start(new File("stubs/podcast"), RuntimeEnvironment.getApplication().getString(R.string.podcast_feed_url));
        try {
            Podcast26186 podcast = Robolectric.buildActivity(Podcast26186.class).setup().get();
            ListView list = podcast.findViewById(R.id.episode_list);
            // The adapter is set only when the feed thread's result reaches the main thread, so
            // this waits for it, up to ten seconds.
            android.runUntil(() -> list.getAdapter() != null);
            System.out.println(podcast.getTitle());
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("  " + (i + 1) + ". " + list.getAdapter().getItem(i));
            }
            list.performItemClick(null, 0, 0);
            Intent tap = shadowOf(podcast).getNextStartedActivity();
            Podcast26186_Episode episode = Robolectric.buildActivity(Podcast26186_Episode.class, tap).setup().get();
            // Hands on any services started while the episode screen came up, and idles until none
            // are left, before its fields are read.
            android.settle();
            System.out.println("tapped 1: " + episode.getTitle());
            for (int id : new int[] {R.id.title_text, R.id.track_text, R.id.date_text, R.id.description_text, R.id.time_current, R.id.time_total, R.id.status_text}) {
                System.out.println("  " + episode.getResources().getResourceEntryName(id) + ": " + ((TextView)episode.findViewById(id)).getText());
            }
        } finally {
            // The feed host is stopped even when a step fails.
            host.stop();
        }
    }
}
