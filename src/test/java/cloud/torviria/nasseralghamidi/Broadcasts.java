/*
 * Collects, in arrival order, every local broadcast whose action is one of the given short names
 * under the app package. Tests can then take the latest broadcast of an action and read its extras
 * by short name.
 */
package cloud.torviria.nasseralghamidi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** For tests: records the app's local broadcasts of the given actions (names after the package). */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            // Short names are expanded to the full action here, the same way last expands them
            // when it compares.
            filter.addAction("cloud.torviria.nasseralghamidi." + action);
        }
        // An intent matches only if each of its categories is in the filter. Adding DEFAULT also
        // catches intents that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The last one received of an action, or null. */
    Intent last(String action) {
        // Scans from the newest entry so that the latest match wins.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals("cloud.torviria.nasseralghamidi." + action)) {
                return received.get(i);
            }
        }
        return null;
    }

    static String extra(Intent intent, String name) {
        // Extra keys are the app package plus ".extra.", so callers pass only the last part.
        return intent.getStringExtra("cloud.torviria.nasseralghamidi.extra." + name);
    }
}
