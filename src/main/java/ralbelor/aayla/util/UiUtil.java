package ralbelor.aayla.util;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.Date;

/**
 * Shows a message to the user and writes it to the log.
 */
public final class UiUtil {

    private UiUtil() {
    }

    public static void logAndSnack(View view, String tag, String message) {
        Log.d(tag, message);
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public static void logAndToast(Context context, String tag, String message) {
        logAndToast(context, tag, message, message);
    }

    public static void logAndToast(Context context, String tag, String logMessage, String toastMessage) {
        Log.d(tag, logMessage);
        Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * A short relative time such as "5m" or "2h", or null for a null time.
     */
    public static String getRelativeTime(Long time) {
        return time == null ? null : StringUtil.getRelativeTimeSpanString(new Date(time));
    }
}
