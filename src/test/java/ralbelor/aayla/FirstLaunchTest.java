/*
 * Walks a first launch from IntroActivity through phone login and Google sign-in to MainActivity.
 * It then checks that the questions tab is selected, that the container holds the Questions
 * fragment, and that the ask box is shown. Each step's next activity is taken with Host.next.
 */
package ralbelor.aayla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.BottomNavigationView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralbelor.aayla.activities.IntroActivity;
import ralbelor.aayla.activities.MainActivity;
import ralbelor.aayla.activities.SignInActivity;
import ralbelor.aayla.fragments.Questions;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {
    @Test
    public void firstLaunchReachesTheQuestionsTab() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Host.phoneLogin(intro, "+1 (555) 010-2030");
        SignInActivity signIn = Host.next(intro, SignInActivity.class);
        ((ViewGroup) signIn.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        Host.googleSignIn(signIn, "u1", "Ann", "http://example.com/a.png");

        MainActivity main = Host.next(signIn, MainActivity.class);
        // After sign-in the bottom navigation opens on the all-questions item.
        assertEquals(R.id.action_all_question,
                ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flContainer) instanceof Questions);
        assertTrue(main.findViewById(R.id.etAskQuestion).isShown());
    }
}
