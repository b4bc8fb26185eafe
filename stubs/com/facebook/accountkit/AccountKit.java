/*
 * Stand-in for Facebook Account Kit (not served): phone sign-in. AccountKitActivity remembers the
 * number that logged in, in the app's SharedPreferences (per install); getCurrentAccount reads it
 * back. Callbacks run on the main thread.
 */
package com.facebook.accountkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class AccountKit {
    // Shared with ui.AccountKitActivity, which writes the account on a successful login.
    private static final String PREFS_NAME = "com.facebook.accountkit";
    private static final String KEY_PHONE_NUMBER = "phone_number";

    private static Context sApplicationContext;

    private AccountKit() {
    }

    public static void initialize(Context context) {
        sApplicationContext = context.getApplicationContext();
    }

    public static void getCurrentAccount(final AccountKitCallback<Account> callback) {
        SharedPreferences prefs =
                sApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String phoneNumber = prefs.getString(KEY_PHONE_NUMBER, null);
        final AccountKitError error = phoneNumber == null
                ? new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED) : null;
        final Account account = phoneNumber == null ? null : new Account(new PhoneNumber(phoneNumber));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess(account);
                }
            }
        });
    }
}
