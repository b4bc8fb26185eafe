/*
 * Stand-in for Facebook Account Kit (not served): the phone-login screen, built in code. "Next"
 * with a number that has digits logs that number in (remembered per install, so
 * AccountKit.getCurrentAccount returns it) and returns RESULT_OK; a number without digits returns
 * an INVALID_PARAMETERS error; "Cancel" or back returns RESULT_CANCELED. The outcome is an
 * AccountKitLoginResult under the "account_kit_log_in_result" extra.
 */
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;

public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION =
            "AccountKitActivity.AccountKitConfiguration";

    /**
     * Account Kit also offers CODE; this stub has only TOKEN.
     */
    public enum ResponseType {
        TOKEN
    }

    private static final String EXTRA_LOGIN_RESULT = "account_kit_log_in_result";
    // Read back by com.facebook.accountkit.AccountKit.getCurrentAccount.
    private static final String PREFS_NAME = "com.facebook.accountkit";
    private static final String KEY_PHONE_NUMBER = "phone_number";

    private EditText mPhoneNumberEditText;

    /**
     * Unlike Account Kit, which checks the number with a code sent by SMS before logging in, this
     * stub logs in at once any number with a digit. It also never reads the configuration passed
     * under ACCOUNT_KIT_ACTIVITY_CONFIGURATION, which Account Kit's screen is set up from.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText("Enter your phone number");
        layout.addView(title);

        mPhoneNumberEditText = new EditText(this);
        mPhoneNumberEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        mPhoneNumberEditText.setHint("Phone number");
        layout.addView(mPhoneNumberEditText);

        Button nextButton = new Button(this);
        nextButton.setText("Next");
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logIn(mPhoneNumberEditText.getText().toString());
            }
        });
        layout.addView(nextButton);

        Button cancelButton = new Button(this);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        layout.addView(cancelButton);

        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    private void logIn(String phoneNumber) {
        String number = phoneNumber.trim();
        if (number.replaceAll("[^0-9]", "").isEmpty()) {
            finishWith(RESULT_OK, new LoginResult(
                    new AccountKitError(AccountKitError.Type.INVALID_PARAMETERS), false));
            return;
        }
        getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_PHONE_NUMBER, number)
                .apply();
        finishWith(RESULT_OK, new LoginResult(null, false));
    }

    private void cancel() {
        finishWith(RESULT_CANCELED, new LoginResult(null, true));
    }

    private void finishWith(int resultCode, AccountKitLoginResult result) {
        Intent data = new Intent();
        data.putExtra(EXTRA_LOGIN_RESULT, result);
        setResult(resultCode, data);
        finish();
    }

    /** The result this screen returns; public so a Parcel can find its CREATOR. */
    public static final class LoginResult implements AccountKitLoginResult {
        private final AccountKitError mError;
        private final boolean mWasCancelled;

        LoginResult(AccountKitError error, boolean wasCancelled) {
            mError = error;
            mWasCancelled = wasCancelled;
        }

        @Override
        public AccountKitError getError() {
            return mError;
        }

        @Override
        public boolean wasCancelled() {
            return mWasCancelled;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mError == null ? null : mError.getErrorType().name());
            dest.writeInt(mWasCancelled ? 1 : 0);
        }

        public static final Creator<LoginResult> CREATOR = new Creator<LoginResult>() {
            @Override
            public LoginResult createFromParcel(Parcel source) {
                String errorType = source.readString();
                AccountKitError error = errorType == null
                        ? null : new AccountKitError(AccountKitError.Type.valueOf(errorType));
                return new LoginResult(error, source.readInt() == 1);
            }

            @Override
            public LoginResult[] newArray(int size) {
                return new LoginResult[size];
            }
        };
    }
}
