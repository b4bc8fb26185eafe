/*
 * Runs the first-launch path once and prints each screen. It has no assertions, so its output is
 * what it yields.
 */
package ralbelor.aayla;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralbelor.aayla.activities.IntroActivity;
import ralbelor.aayla.activities.MainActivity;
import ralbelor.aayla.activities.SignInActivity;
import com.facebook.accountkit.ui.AccountKitActivity;

/**
 * Starts the app as a new user does (README: the start command): IntroActivity on a first
 * launch, phone login, Google sign-in, then the main screen, printing what each screen shows.
 * Robolectric is the app's host here; the Host class plays Google Play services' part.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        show(intro);
        // The AccountKitActivity that the intro started is printed before the phone login is
        // completed through Host.
        show(Host.peek(intro, AccountKitActivity.class));
        Host.phoneLogin(intro, "+1 555 0100");
        SignInActivity signIn = Host.next(intro, SignInActivity.class);
        show(signIn);
        ((ViewGroup) signIn.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        Host.googleSignIn(signIn, "user-1", "Ann Lee", "https://example.com/ann.png");
        MainActivity main = Host.next(signIn, MainActivity.class);
        show(main);
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * A view that is not visible is skipped with all its children, since the return comes before
     * the recursion.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        // String.valueOf of a null hint gives "null", so every TextView takes this branch, even an
        // empty one without a hint.
        if (view instanceof TextView && ((TextView) view).length() + String.valueOf(((TextView) view).getHint()).length() > 0) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() != null && text.length() == 0 ? " [" + text.getHint() + "]" : ""));
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + view.getClass().getSimpleName() + ": (" + view.getContentDescription() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the same indent, so the output is a flat list in tree order.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
