/*
 * Stand-in for Facebook Account Kit (not served): phone sign-in. AccountKitActivity remembers the
 * number that logged in, in the app's SharedPreferences (per install); getCurrentAccount reads it
 * back. Callbacks run on the main thread. initialize holds for the running app process only
 * (checked against FirebaseApp.getInstance(), the stand-ins' per-process app).
 */
package com.facebook.accountkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

public final class AccountKit {
    // Shared with ui.AccountKitActivity, which writes the account on a successful login.
    private static final String PREFS_NAME = "com.facebook.accountkit";
    private static final String KEY_PHONE_NUMBER = "phone_number";

    private static Context sApplicationContext;
    private static FirebaseApp sApp;

    private AccountKit() {
    }

    public static synchronized void initialize(Context context) {
        sApplicationContext = context.getApplicationContext();
        sApp = FirebaseApp.getInstance();
    }

    public static void getCurrentAccount(final AccountKitCallback<Account> callback) {
        Context context;
        synchronized (AccountKit.class) {
            context = sApp == FirebaseApp.getInstance() ? sApplicationContext : null;
        }
        final AccountKitError error;
        final Account account;
        if (context == null) {
            error = new AccountKitError(AccountKitError.Type.INITIALIZATION_ERROR);
            account = null;
        } else {
            SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String phoneNumber = prefs.getString(KEY_PHONE_NUMBER, null);
            if (phoneNumber == null) {
                error = new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED);
                account = null;
            } else {
                error = null;
                account = new Account(new PhoneNumber(phoneNumber));
            }
        }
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
