/*
 * Stand-in for Facebook Account Kit (not served): the logged-in account, known by its phone
 * number.
 */
package com.facebook.accountkit;

public final class Account {
    private final PhoneNumber mPhoneNumber;

    Account(PhoneNumber phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public PhoneNumber getPhoneNumber() {
        return mPhoneNumber;
    }
}
