package cloud.torviria.nasseralghamidi;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * For tests: the podcast of stubs/podcast served by the stand-in host at the feed's address,
 * its playlist read by Podcast26186.readFeed and handed to the playlist manager as the start does.
 */
final class PodcastFixture implements AutoCloseable {
    final AndroidHost android = new AndroidHost();
    final String feedUrl = RuntimeEnvironment.getApplication().getString(R.string.podcast_feed_url);
    final PodcastHost host;
    final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    Playlist playlist;

    PodcastFixture(boolean readFeed) throws IOException {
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

    /**
     * The address of audio from a server of the test's own that sends 100 kB slowly until
     * release, then at once; an address ending in .html gets a page instead.
     */
    String slowAudio(String path) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, 100000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int sent = 0; sent < 100000; sent += 1000) {
                    out.write(new byte[1000]);
                    out.flush();
                    release.await(20, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String uri(int track) {
        return playlist.getItem(track).fileUri;
    }

    static String text(Activity activity, int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    @Override
    public void close() {
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
        host.stop();
    }
}
