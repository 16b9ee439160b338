package cloud.torviria.nasseralghamidi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad
 * layout empty.
 */
public class AdHelper {
    public static void showAd(Activity activity, LinearLayout adLayout) {
    }
}
