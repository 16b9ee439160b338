package cloud.torviria.nasseralghamidi;

import android.app.Application;

/** Hands the application context to ConnectivityChecker and the cache folder when the app starts. */
public class PodcastApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.init(this);
    }
}
