/*
 * Shows a three-slide intro above a pink bottom bar: one stock AppIntro slide and two custom
 * fragment slides, each with a heading and a drawable. The library calls init to build the slides.
 * Only the done button acts, closing the screen, and the skip button is hidden.
 */
package ralbelor.aayla.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

import ralbelor.aayla.R;
import ralbelor.aayla.fragments.AaylaIntroFragment1;
import ralbelor.aayla.fragments.AaylaIntroFragment2;

public class AppIntroActivity extends AppIntro {

    // Strings for slides
    private static String title = "Ask a question";
    private static String first_subtitle = "Wherever you go, get there safely and fearlessly";
    private static String first_description = "Select your destination and activate the sensors you want Fearless & your friends to monitor";


    @Override
    public void init(@Nullable Bundle savedInstanceState) {

        // The static title is overwritten on every init, so the first slide shows this text rather
        // than the field's declared value.
        title = "Ask AAYLA ?";
        String description = "Explore everything - from local experiences to special events, concerts, games, parties and more!";

        // Set the color of the bottom bar
        setBarColor(Color.parseColor("#e91e63"));

        // Instantiate Slide Fragments
        Fragment slide1 = AppIntroFragment.newInstance(title, description, R.drawable.advice, Color.parseColor("#FFFFFF"), Color.parseColor("#000000"), Color.parseColor("#808080"));
        Fragment slide2 = AaylaIntroFragment1.newInstance("Ask locals for advice", R.drawable.ic_ask_screen);
        Fragment slide3 = AaylaIntroFragment2.newInstance("Share knowledge with others", R.drawable.ic_response_main);

        // Add Fragment slides
        addSlide(slide1);
        addSlide(slide2);
        addSlide(slide3);

        showStatusBar(true);
        // With skip hidden the user pages through to the end, so onSkipPressed stays empty.
        showSkipButton(false);

    }

    @Override
    public void onSkipPressed() {
    }

    @Override
    public void onNextPressed() {
    }

    @Override
    public void onDonePressed() {
        // Finishing returns to whatever started the intro, such as the help menu item in
        // MainActivity.
        finish();
    }

    @Override
    public void onSlideChanged() {
    }
}
