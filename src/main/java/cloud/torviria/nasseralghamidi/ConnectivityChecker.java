package cloud.torviria.nasseralghamidi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for downloads. PodcastApplication hands it the application context
 * when the app starts, since its callers have none to give.
 */
public class ConnectivityChecker {
    static Context appContext;

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** An active, connected network. */
    public static boolean isConnected() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** External storage, where downloads go, is mounted. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
