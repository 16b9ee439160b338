package cloud.torviria.nasseralghamidi;

import android.content.Context;

/** Names of the app's parent activities, by their index in activity_000_classes. */
public class ActivityNames {
    public static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return index >= 0 && index < names.length ? names[index] : "";
    }
}
