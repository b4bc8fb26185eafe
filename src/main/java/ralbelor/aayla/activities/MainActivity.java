/*
 * Hosts the main screen. A bottom navigation bar swaps the questions, profile and trending
 * fragments in flContainer, and an options menu offers invite, about and help. onCreate reads the
 * current Firebase user, the remote config and the database root, wires up the bar and opens the
 * questions tab. Each onResumeFragments looks up the signed-in user's record and keeps it in
 * mUser. The questions and profile tabs receive that record as a Parceler-wrapped user argument.
 */
package ralbelor.aayla.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.List;

import org.parceler.Parcels;

import ralbelor.aayla.R;
import ralbelor.aayla.fragments.ProfileFragment;
import ralbelor.aayla.fragments.Questions;
import ralbelor.aayla.fragments.TrendingFragment;
import ralbelor.aayla.models.Dao;
import ralbelor.aayla.models.User;
import ralbelor.aayla.models.UserDao;
import ralbelor.aayla.util.ErrorHandlingUtil;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    BottomNavigationView bottomNavigationView;

    private FirebaseAuth mFirebaseAuth;
    private FirebaseUser mFirebaseUser;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private DatabaseReference mFirebaseDatabaseReference;

    /**
     * Filled asynchronously by the lookup in onResumeFragments; until then it is null, so a tab
     * opened earlier gets a wrapped null user.
     */
    private User mUser;
    private UserDao mUserDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        //Initialize FireBase auth
        mFirebaseAuth = FirebaseAuth.getInstance();
        // Captured once here; onResumeFragments dereferences it, so this screen expects a
        // signed-in Firebase user.
        mFirebaseUser = mFirebaseAuth.getCurrentUser();
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();


        final FragmentManager fragmentManager = getSupportFragmentManager();

        bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        Fragment fragment;
                        // Each tab makes a new fragment and replaces the container's content; the
                        // listener returns true, which shows the item as selected, even for an
                        // unknown id.
                        switch (item.getItemId()) {
                            case R.id.action_all_question:
                                // The bundle captures mUser as it is at tap time, so reopening the
                                // tab after the lookup finishes passes the loaded user.
                                Bundle bundleAll = new Bundle();
                                bundleAll.putParcelable("user", Parcels.wrap(mUser));
                                fragment = new Questions();
                                fragment.setArguments(bundleAll);
                                FragmentTransaction transaction2 = fragmentManager.beginTransaction();
                                transaction2.replace(R.id.flContainer, fragment).commit();
                                transaction2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                break;
                            case R.id.action_user:
                                Bundle bundle2 = new Bundle();
                                bundle2.putParcelable("user", Parcels.wrap(mUser));
                                fragment = new ProfileFragment();
                                fragment.setArguments(bundle2);
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.replace(R.id.flContainer, fragment).commit();
                                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                break;
                            case R.id.action_feed:
                                // The trending tab gets no arguments, so it does not depend on
                                // mUser.
                                fragment = new TrendingFragment();
                                FragmentTransaction transaction3 = fragmentManager.beginTransaction();
                                transaction3.replace(R.id.flContainer, fragment).commit();
                                transaction3.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                break;
                            default:
                                break;
                        }
                        return true;
                    }

                });
        // Called only after the listener is set, so selecting the first item can reach the
        // listener's questions case.
        setFirstItemNavigationView();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        //Fetch logged in user details
        mUserDao = new UserDao(this.mFirebaseDatabaseReference);
        // A new UserDao is made on each resume. The query uses the Firebase uid, and the first
        // match, if any, becomes mUser.
        mUserDao.findExistingUsers(mFirebaseUser.getUid(),new Dao.QueryDataFetchedListener<User>() {

            @Override
            public void onDataFetched(List<User> users) {
                // A null or empty result leaves mUser as it was.
                if (users != null && users.size() > 0) {
                    mUser = users.get(0);
                }
            }

            @Override
            public void onError(DatabaseError error) {
                // Errors are shown on the root content view, and mUser keeps its earlier value.
                ErrorHandlingUtil.logErrorAndSnack(findViewById(android.R.id.content), TAG, "Error finding user", error.toException());
            }
        });
    }
    private void setFirstItemNavigationView() {
        // Select first menu item by default and show the questions fragment
        bottomNavigationView.getMenu().performIdentifierAction(R.id.action_all_question, 0);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem item = menu.findItem(R.id.miActionButton);
        MenuItemCompat.getActionView(item);
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // Handled items return true to stop further handling; any other item goes to the default
        // implementation.
        switch (item.getItemId()) {

            case R.id.invite_menu:
                sendInvitation();
                return true;
            case R.id.about:
                Intent intent=new Intent(this.getApplicationContext(),AboutActivity.class);
                startActivity(intent);
                return true;
            case R.id.help_menu:
                // Help replays the intro slides from AppIntroActivity.
                Intent helpIntent = new Intent(this.getApplicationContext(), AppIntroActivity.class);
                startActivity(helpIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    private void sendInvitation() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The shared text is the remote config string for the key invite_link, read from the
        // instance taken in onCreate.
        intent.putExtra(Intent.EXTRA_TEXT, mFirebaseRemoteConfig.getString("invite_link"));
        // The chooser lets the user pick any app that accepts plain text.
        startActivity(Intent.createChooser(intent, "Share aayla app using"));
    }


}
