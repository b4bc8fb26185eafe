package ralbelor.aayla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralbelor.aayla.activities.IntroActivity;
import ralbelor.aayla.activities.MainActivity;
import ralbelor.aayla.activities.SignInActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void firstLaunchReachesMain() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Host.phoneLogin(intro, "+1 (555) 010-2030");
        SignInActivity signIn = Host.next(intro, SignInActivity.class);
        ((android.view.ViewGroup) signIn.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        Host.googleSignIn(signIn, "u1", "Ann", "http://example.com/a.png");
        MainActivity main = Host.next(signIn, MainActivity.class);
        assertNotNull(main.findViewById(R.id.etAskQuestion));
    }
}
