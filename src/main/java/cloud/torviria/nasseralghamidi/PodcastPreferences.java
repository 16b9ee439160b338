package cloud.torviria.nasseralghamidi;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/** The preferences screen: how the play button treats an episode that is not downloaded. */
public class PodcastPreferences extends PreferenceActivity {

    static final String KEY_PLAY_MODE = "play_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /** The chosen play mode, Stream when none is chosen. */
    public static PlayMode loadPlayMode(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAY_MODE, PlayMode.STREAM.name());
        try {
            return PlayMode.valueOf(value);
        } catch (IllegalArgumentException e) {
            return PlayMode.STREAM;
        }
    }
}
