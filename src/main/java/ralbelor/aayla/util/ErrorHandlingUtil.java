/*
 * Pairs an error-level log entry, which carries the exception's stack trace, with a long Snackbar
 * or Toast showing the same message.
 */
package ralbelor.aayla.util;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

/**
 * Logs an error with its exception and tells the user.
 */
public final class ErrorHandlingUtil {

    /**
     * Only static methods; no instances.
     */
    private ErrorHandlingUtil() {
    }

    public static void logErrorAndSnack(View view, String tag, String message, Exception e) {
        Log.e(tag, message, e);
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public static void logErrorAndToast(Context context, String tag, String message, Exception e) {
        Log.e(tag, message, e);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
