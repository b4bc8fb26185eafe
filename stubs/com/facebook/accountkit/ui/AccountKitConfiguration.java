/*
 * Stand-in for Facebook Account Kit (not served): the login settings handed to AccountKitActivity
 * under AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION.
 */
package com.facebook.accountkit.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only the login type and response type are kept and parceled here; Account Kit's configuration
 * also carries other settings, such as a default country code, that this stub lacks.
 */
public final class AccountKitConfiguration implements Parcelable {
    private final LoginType mLoginType;
    private final AccountKitActivity.ResponseType mResponseType;

    private AccountKitConfiguration(LoginType loginType,
            AccountKitActivity.ResponseType responseType) {
        mLoginType = loginType;
        mResponseType = responseType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLoginType.name());
        dest.writeString(mResponseType.name());
    }

    public static final Creator<AccountKitConfiguration> CREATOR =
            new Creator<AccountKitConfiguration>() {
                @Override
                public AccountKitConfiguration createFromParcel(Parcel source) {
                    return new AccountKitConfiguration(LoginType.valueOf(source.readString()),
                            AccountKitActivity.ResponseType.valueOf(source.readString()));
                }

                @Override
                public AccountKitConfiguration[] newArray(int size) {
                    return new AccountKitConfiguration[size];
                }
            };

    public static class AccountKitConfigurationBuilder {
        private final LoginType mLoginType;
        private final AccountKitActivity.ResponseType mResponseType;

        public AccountKitConfigurationBuilder(LoginType loginType,
                AccountKitActivity.ResponseType responseType) {
            mLoginType = loginType;
            mResponseType = responseType;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration(mLoginType, mResponseType);
        }
    }
}
