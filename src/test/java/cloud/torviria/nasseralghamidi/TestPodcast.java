package cloud.torviria.nasseralghamidi;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * For tests: the podcast of stubs/podcast served by the stand-in host at the feed's address,
 * its playlist read by Podcast26186.readFeed and handed to the playlist manager as the start does.
 */
final class TestPodcast implements AutoCloseable {
    final AndroidHost android = new AndroidHost();
    final String feedUrl = RuntimeEnvironment.getApplication().getString(R.string.podcast_feed_url);
    final PodcastHost host;
    Playlist playlist;

    TestPodcast(boolean readFeed) throws IOException {
        host = PodcastHost.start(new File("stubs/podcast"), feedUrl);
        if (readFeed) {
            playlist = Podcast26186.readFeed(feedUrl);
            Podcast26186_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    /** The episode screen opened on a track, bound to both services, the cache file looked for. */
    ActivityController<Podcast26186_Episode> open(int track) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Podcast26186_Episode.class).putExtra("TRACK_INDEX", track);
        ActivityController<Podcast26186_Episode> screen = Robolectric.buildActivity(Podcast26186_Episode.class, intent).setup();
        android.runUntil(() -> RuntimeEnvironment.getApplication().getSharedPreferences("AudioCacheService", 0).contains("notfound_Podcast26186_cache.dat"));
        return screen;
    }

    String uri(int track) {
        return playlist.getItem(track).fileUri;
    }

    static String text(Activity activity, int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    @Override
    public void close() {
        host.stop();
    }
}
