/*
 * Fills the profile layout from the User passed in the extras, showing its counts, a rating badge
 * and a location. It then shows either the user's name and photo or the anonymous name and
 * placeholder image, depending on the "Anonymous" extra.
 */
package ralbelor.aayla.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.parceler.Parcels;

import ralbelor.aayla.R;
import ralbelor.aayla.models.User;

/**
 * Someone's public profile, opened from an avatar with the "User" and "Anonymous" extras. For an
 * anonymous asker the name and photo stay hidden.
 */
public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_profile);
        User user = Parcels.unwrap(getIntent().getParcelableExtra("User"));
        // Putting the literal first makes a missing extra count as not anonymous instead of
        // failing on null.
        boolean anonymous = "true".equals(getIntent().getStringExtra("Anonymous"));
        setTitle("Profile");

        // Only the owner sets a location, from the Profile tab.
        findViewById(R.id.ibGps).setVisibility(View.GONE);
        // Each count is written only when present; a null count leaves the layout's own text in
        // place.
        if (user.getResponses() != null) {
            ((TextView) findViewById(R.id.tvResponsecount)).setText(user.getResponses().toString());
        }
        if (user.getQuestions() != null) {
            ((TextView) findViewById(R.id.tvQuestioncount)).setText(user.getQuestions().toString());
        }
        if (user.getLikes() != null) {
            ((TextView) findViewById(R.id.tvLikes)).setText(user.getLikes().toString());
        }
        // The same thresholds as the Profile tab: above 1 competent, above 2 expert.
        ImageView ratingBar = (ImageView) findViewById(R.id.ratingBar);
        // For example, a rating of 1 keeps the layout's default image, 2 gives competent and 3
        // gives expert.
        if (user.getRating() > 1 && user.getRating() <= 2) {
            ratingBar.setImageResource(R.mipmap.ic_profile_competent);
        } else if (user.getRating() > 2) {
            ratingBar.setImageResource(R.mipmap.ic_profile_expert);
        }
        if (user.getTags() != null) {
            ((TextView) findViewById(R.id.tvLocation)).setText(user.getLocation());
        }
        ImageView photo = (ImageView) findViewById(R.id.ivIndividualPic);
        if (anonymous) {
            ((TextView) findViewById(R.id.tvName)).setText("Anonymous");
            photo.setImageResource(R.mipmap.ic_anon_user);
        } else {
            ((TextView) findViewById(R.id.tvName)).setText(user.getName());
            // Without a photo URI the layout's default image stays; otherwise Glide loads the
            // image into the view asynchronously.
            if (user.getProfileImageUri() != null) {
                Glide.with(this).load(user.getProfileImageUri()).into(photo);
            }
        }
    }
}
