/*
 * Stand-in for Facebook Account Kit (not served): the outcome AccountKitActivity returns under the
 * "account_kit_log_in_result" extra. Either it failed (getError), was cancelled, or succeeded.
 */
package com.facebook.accountkit;

import android.os.Parcelable;

public interface AccountKitLoginResult extends Parcelable {
    AccountKitError getError();

    boolean wasCancelled();
}
