/*
 * Starts a FeedReader task that fetches and parses the feed on a background thread and passes the
 * Playlist back on the main thread to showPlaylist, which stores it in
 * Podcast26186_PlaylistManager and lists the titles. A tap opens Podcast26186_Episode with the
 * tapped row's position as TRACK_INDEX; that index points at the right episode because the rows
 * and the stored playlist come from the same items in the same order. A feed that cannot be read
 * shows the error text instead of a list.
 */
package cloud.torviria.nasseralghamidi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The podcast: reads its RSS feed (podcast_feed_url) off the main thread, lists the episodes and
 * opens Podcast26186_Episode on the one tapped.
 */
public class Podcast26186 extends AndromoActivity {
    private ListView episodeList;
    private TextView messageText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast26186_activity_title);
        episodeList = findViewById(R.id.episode_list);
        messageText = findViewById(R.id.message_text);
        // The row position is used directly as the index into the stored playlist's items; no rows
        // exist to tap until the adapter is set.
        episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Podcast26186.this, Podcast26186_Episode.class);
                intent.putExtra("TRACK_INDEX", position);
                startActivity(intent);
            }
        });
        // readFeed does network I/O, which Android refuses on the main thread, hence the
        // background task.
        new FeedReader().execute(getString(R.string.podcast_feed_url));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_main);
    }

    private void showPlaylist(Playlist playlist) {
        if (playlist == null) {
            messageText.setText(R.string.error_feed_unreadable);
            messageText.setVisibility(View.VISIBLE);
            return;
        }
        // The playlist is stored before the rows appear, so the episode screen opened by any tap
        // finds it.
        Podcast26186_PlaylistManager.setCurrentPlaylist(playlist);
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        episodeList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    /**
     * What AudioCacheService sends when a download started with AUTOPLAY finishes: it plays the
     * track of the playlist that AudioService holds.
     */
    public static PendingIntent createDownloadIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent("cloud.torviria.nasseralghamidi.audio.action.PLAY", null, context.getApplicationContext(), AudioService.class);
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.PLAYER_TYPE", 2);
        // With FLAG_UPDATE_CURRENT, a second call with the same requestCode updates the earlier
        // PendingIntent's extras instead of making a new one, so different requestCode values keep
        // different track indexes apart.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Reads an RSS feed into a playlist; null when it cannot be read. */
    static Playlist readFeed(String feedUrl) {
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces on, getName gives the local part ("duration" for
                // "itunes:duration") and getNamespace the URI that the itunes checks compare.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                Playlist playlist = new Playlist();
                playlist.className = Podcast26186_Episode.class.getName();
                playlist.classNamePart = "Podcast26186";
                AudioItem item = null;
                // Elements outside any item, such as the channel's own title, are skipped because
                // item is still null; each item is added at its closing tag.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        boolean itunes = "http://www.itunes.com/dtds/podcast-1.0.dtd".equals(parser.getNamespace());
                        if ("item".equals(name)) {
                            item = new AudioItem();
                        } else if (item == null) {
                            continue;
                        } else if ("enclosure".equals(name)) {
                            item.fileUri = new URL(new URL(feedUrl), parser.getAttributeValue(null, "url")).toString();
                        } else if ("title".equals(name) && !itunes) {
                            item.title = parser.nextText().trim();
                        } else if ("description".equals(name)) {
                            item.description = parser.nextText().trim();
                        } else if ("pubDate".equals(name)) {
                            item.dateText = parser.nextText().trim();
                        } else if ("duration".equals(name) && itunes) {
                            item.duration = parseSeconds(parser.nextText());
                        } else if ("author".equals(name) && itunes) {
                            item.author = parser.nextText().trim();
                        } else if ("subtitle".equals(name) && itunes) {
                            item.subtitle = parser.nextText().trim();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                        // An item is added with whatever tags it had; any it lacked keep
                        // AudioItem's defaults.
                        playlist.items.add(item);
                        item = null;
                    }
                }
                return playlist;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** itunes:duration as seconds: "95", "1:35" or "1:01:35"; 0 when unreadable. */
    static int parseSeconds(String text) {
        // Each colon-separated part multiplies the total so far by 60: "1:01:35" gives 1, then
        // 1*60+1 = 61, then 61*60+35 = 3695. Empty text splits to one empty part, which parseInt
        // rejects, so it gives 0.
        int seconds = 0;
        try {
            for (String part : text.trim().split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    private class FeedReader extends AsyncTask<String, Void, Playlist> {
        @Override
        protected Playlist doInBackground(String... feedUrls) {
            // Only the first URL passed to execute is read.
            return readFeed(feedUrls[0]);
        }

        @Override
        protected void onPostExecute(Playlist playlist) {
            // onPostExecute runs on the main thread, where the views may be changed.
            showPlaylist(playlist);
        }
    }
}
