package cloud.torviria.nasseralghamidi;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Times as m:ss or h:mm:ss, and byte counts for the download status line. */
public class TimeFormatter {

    public static String formatTime(int milliseconds) {
        return formatDuration(milliseconds / 1000);
    }

    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** format takes the bytes so far and the total, each as a size such as "1.2 MB". */
    public static String formatProgress(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, total));
    }

    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** A byte count as a ProgressBar value, held at the largest int. */
    public static int toProgressValue(long bytes) {
        return (int)Math.min(bytes, Integer.MAX_VALUE);
    }
}
