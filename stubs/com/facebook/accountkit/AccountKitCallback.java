/*
 * Stand-in for Facebook Account Kit (not served): result callback of AccountKit calls, run on the
 * main thread.
 */
package com.facebook.accountkit;

public interface AccountKitCallback<RESULT> {
    void onSuccess(RESULT result);

    void onError(AccountKitError error);
}
