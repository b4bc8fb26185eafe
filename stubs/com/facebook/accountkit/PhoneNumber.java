/*
 * Stand-in for Facebook Account Kit (not served): a phone number as it was entered on the login
 * screen.
 */
package com.facebook.accountkit;

public final class PhoneNumber {
    private final String mNumber;

    PhoneNumber(String number) {
        mNumber = number;
    }

    @Override
    public String toString() {
        return mNumber;
    }
}
