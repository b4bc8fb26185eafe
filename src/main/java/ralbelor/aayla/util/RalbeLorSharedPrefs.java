/*
 * Reads and writes two app settings in the default SharedPreferences: a first-start flag and the
 * user's phone number. Each setter writes with commit(), which saves synchronously.
 */
package ralbelor.aayla.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

public class RalbeLorSharedPrefs {
    private static Gson gson = new Gson();

    private static final String FIRST_START = "first_start";

    private static final String USER_PHONE_NUMBER = "user_phone_number";

    public static final String FRIENDLY_MSG_LENGTH = "friendly_msg_length";

    /**
     * Returns true when the flag has never been stored, so a fresh install counts as a first
     * start.
     */
    public static boolean isFirstStart(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(FIRST_START, true);
    }

    public static void setFirstStart(Context context, boolean showIntroScreen) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(FIRST_START, showIntroScreen)
                .commit();
    }

    /**
     * Returns null until setUserPhoneNumber has stored a value.
     */
    public static String getUserPhoneNumber(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(USER_PHONE_NUMBER, null);
    }

    public static void setUserPhoneNumber(Context context, String userPhoneNumber) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(USER_PHONE_NUMBER, userPhoneNumber)
                .commit();
    }
}
