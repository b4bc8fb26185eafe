/*
 * Stand-in for Facebook Account Kit (not served): why a login or account request failed.
 */
package com.facebook.accountkit;

public final class AccountKitError {
    public enum Type {
        INVALID_PARAMETERS("The phone number has no digits"),
        LOGIN_INVALIDATED("No account is logged in");

        private final String mMessage;

        Type(String message) {
            mMessage = message;
        }
    }

    private final Type mErrorType;

    public AccountKitError(Type errorType) {
        mErrorType = errorType;
    }

    public Type getErrorType() {
        return mErrorType;
    }

    @Override
    public String toString() {
        return "AccountKitError: " + mErrorType + ": " + mErrorType.mMessage;
    }
}
