/*
 * Shows the signed-in user's profile: name, location, counts of responses, questions and likes, a
 * rating badge and a picture. It also lets the user set their location from a single device fix.
 * The User comes from the "user" argument or from UserDao lookups by Firebase uid, and
 * setupUIElements copies it into the views once known. Tapping the location text or the GPS button
 * checks that a provider is on, then goes through ProfileFragmentPermissionsDispatcher to
 * getLocation. The fix reaches locationListenerGPS, which geocodes it, shows city and state, and
 * writes the updated User under User/<id>.
 */
package ralbelor.aayla.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.parceler.Parcels;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

import ralbelor.aayla.R;
import ralbelor.aayla.models.Dao;
import ralbelor.aayla.models.User;
import ralbelor.aayla.models.UserDao;
import ralbelor.aayla.util.ErrorHandlingUtil;
import ralbelor.aayla.util.UiUtil;

@RuntimePermissions
public class ProfileFragment  extends Fragment {

    /**
     * Database child under which each user record is stored, keyed by the user's id.
     */
    public static final String USER_CHILD = "User";
    private static final String TAG = "SettingsActivity";

    /**
     * Current profile: replaced by each successful lookup, and changed and written back by the
     * location listener.
     */
    private User mUser;
    ImageView ivProfilePicture;
    TextView etFullName;
    private ImageView ratingBar;
    TextView etLocation;
    TextView tvNoResponses;
    TextView tvNoQuestions;
    TextView tvLikes;
    TextView tvLocation;
    private LatLng mLatlng;

    ImageButton ibGps;
    LocationManager locationManager;
    Geocoder geocoder;
    /**
     * Latest geocoder result; holds at most one address because the lookup asks for one.
     */
    List<Address> addresses;
    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    private long UPDATE_INTERVAL = 10000; // 10 seconds
    private long FASTEST_INTERVAL = 2000; // 2 seconds
    /**
     * Coordinates of the latest fix, stored before the runnable that geocodes them is posted.
     */
    double longitudeGPS, latitudeGPS;

    private FirebaseAuth mFirebaseAuth;
    private FirebaseUser mFirebaseUser;
    private DatabaseReference mFirebaseDatabaseReference;
    private UserDao mUserDao;
    /**
     * Shows the "message" extra of each received intent as a snackbar; it is built in
     * onViewCreated.
     */
    private BroadcastReceiver onNotice;

    /**
     *  Handling location from GPS
     */
    private final LocationListener locationListenerGPS=new LocationListener() {
        // Called for each fix that requestSingleUpdate delivers. Because the work touches views,
        // it is posted to the UI thread, and it is skipped when the fragment has no activity.
        public void onLocationChanged(Location location) {
            longitudeGPS=location.getLongitude();
            latitudeGPS=location.getLatitude();


            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // Geocoder can throw IOException, for example without network. The
                            // error is shown and nothing is saved. A fix with no known address
                            // saves nothing either.
                            addresses = geocoder.getFromLocation(latitudeGPS, longitudeGPS, 1);
                            if (addresses == null || addresses.size() == 0) return;
                            String city = addresses.get(0).getLocality();
                            String state = addresses.get(0).getAdminArea();
                            etLocation.setText(city + ", " + state);
                            mLatlng = new LatLng(latitudeGPS, longitudeGPS);
                            // The same "city, state" text is stored both as the location and as
                            // the tags.
                            mUser.setLocation(city + ", " + state);
                            mUser.setTags(city + ", " + state);
                            // The coordinates saved are those of this fix.
                            if (mLatlng != null) {
                                mUser.setLatitude(mLatlng.latitude);
                                mUser.setLongitude(mLatlng.longitude);
                            }
                            // setValue replaces the whole record at User/<id> with this in-memory
                            // User, not only the location fields.
                            mFirebaseDatabaseReference.child(USER_CHILD + "/" + mUser.getId()).setValue(mUser);

                            UiUtil.logAndSnack(getActivity().findViewById(android.R.id.content), TAG, "Location set to " + city + ", " + state);
                        } catch (IOException e) {
                            ErrorHandlingUtil.logErrorAndSnack(getActivity().findViewById(android.R.id.content), TAG, "Error finding address", e);
                        }
                    }
                });
            }

        }
        // Provider status changes are ignored; only the single fix is used.
        public void onStatusChanged(String s, int i, Bundle b) {}
        public void onProviderDisabled(String s) {}
        public void onProviderEnabled(String s) {}

    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);


        // Auth and database handles are set here because onViewCreated and onResume rely on
        // mFirebaseUser and mFirebaseDatabaseReference.
        mFirebaseAuth = FirebaseAuth.getInstance();
        mFirebaseUser = mFirebaseAuth.getCurrentUser();
        this.ivProfilePicture = (ImageView) v.findViewById(R.id.ivIndividualPic);

        mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();
        mUserDao = new UserDao(mFirebaseDatabaseReference);

        etLocation = (TextView) v.findViewById(R.id.tvLocation);
        etFullName = (TextView) v.findViewById(R.id.tvName);
        tvNoResponses = (TextView) v.findViewById(R.id.tvResponsecount);
        ratingBar = (ImageView) v.findViewById(R.id.ratingBar);
        tvNoQuestions = (TextView) v.findViewById(R.id.tvQuestioncount);
        tvLikes = (TextView) v.findViewById(R.id.tvLikes);
        ibGps = (ImageButton) v.findViewById(R.id.ibGps);


        // On first creation mUser is null, so it is unwrapped from the "user" argument, which must
        // hold a Parceler-wrapped User; the arguments Bundle must be present.
        if(mUser == null) {
            mUser = Parcels.unwrap(getArguments().getParcelable("user"));
        }
        else
        {
            // When mUser survived from an earlier view, it is refreshed by uid instead. The first
            // match wins, and errors are ignored.
            mUserDao = new UserDao(mFirebaseDatabaseReference);
            mUserDao.findExistingUsers(mFirebaseUser.getUid(), new Dao.QueryDataFetchedListener<User>() {
                @Override
                public void onDataFetched(List<User> users) {
                    if (users != null && users.size() > 0) {
                        mUser = users.get(0);
                    }
                }
                @Override
                public void onError(DatabaseError databaseError) {
                }
            });
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the user on every resume, so counts and location follow the database. The result
        // is applied only while the fragment is attached.
        mUserDao = new UserDao(mFirebaseDatabaseReference);
        mUserDao.findExistingUsers(mFirebaseUser.getUid(), new Dao.QueryDataFetchedListener<User>() {
            @Override
            public void onDataFetched(List<User> users) {
                if (users != null && users.size() > 0 && users.get(0) != null && getActivity() != null) {
                    mUser = users.get(0);
                    setupUIElements();
                    // A null location, or one still equal to the placeholder "location" in any
                    // letter case, prompts the user to tap the GPS icon.
                    if(mUser.getLocation() == null || mUser.getLocation().equalsIgnoreCase("location"))
                    {
                        UiUtil.logAndSnack(getActivity().findViewById(android.R.id.content), TAG, "Location is not set. Please click on GPS icon to set it");
                    }
                }
            }

            @Override
            public void onError(DatabaseError databaseError) {
                ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding user", databaseError.toException());
            }
        });





    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle("My Profile");


        // If mUser is still null here, for example because the argument unwrapped to null, it is
        // fetched by uid and the views are filled when it arrives. Otherwise they are filled at
        // once.
        if (mUser == null) {
            mUserDao = new UserDao(mFirebaseDatabaseReference);
            mUserDao.findExistingUsers(mFirebaseUser.getUid(), new Dao.QueryDataFetchedListener<User>() {
                @Override
                public void onDataFetched(List<User> users) {

                    if (users != null && users.size() > 0 && getActivity() != null) {
                        mUser = users.get(0);
                        setupUIElements();
                    }
                }
                @Override
                public void onError(DatabaseError databaseError) {
                }
            });
        }
        else
        {
            setupUIElements();

        }
        // locationManager and geocoder must exist before any click reaches checkLocation, or a fix
        // reaches the listener.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        geocoder = new Geocoder(getActivity(), Locale.getDefault());

        // Location BroadcastReceiver
        onNotice = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("message");
                UiUtil.logAndSnack(getActivity().findViewById(android.R.id.content), TAG, message);

            }
        };
        // The location text and the GPS button start the same flow: provider check, then
        // permission check, then getLocation.
        etLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(checkLocation()) {
                    ProfileFragmentPermissionsDispatcher.getLocationWithCheck(ProfileFragment.this);
                }
            }
        });
        ibGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkLocation()) {
                    ProfileFragmentPermissionsDispatcher.getLocationWithCheck(ProfileFragment.this);
                }
            }
        });

    }

    /**
     * Returns whether GPS or network location is on. When neither is, the settings prompt is shown
     * first, and the result is false.
     */
    private boolean checkLocation() {
        if(!isLocationEnabled())
            showAlert();
        return isLocationEnabled();
    }

    /**
     * Copies mUser into the views and leaves each view whose value is null unchanged. It needs a
     * non-null mUser and the views found in onCreateView.
     */
    private void setupUIElements()
    {


        if(mUser.getResponses() != null)
        {
            tvNoResponses.setText(mUser.getResponses().toString());
        }
        if(mUser.getQuestions() != null)
        {
            tvNoQuestions.setText(mUser.getQuestions().toString());
        }
        // The rating picks the badge. A rating of 2 gives competent, 3 gives expert, and 1 or
        // below leaves the layout's image unchanged.
        if(mUser.getRating() > 1 && mUser.getRating() <= 2)
        {
            ratingBar.setImageResource(R.mipmap.ic_profile_competent);
        }
        else if(mUser.getRating() > 2)
        {
            ratingBar.setImageResource(R.mipmap.ic_profile_expert);
        }
        if(mUser.getLikes() != null)
        {
            tvLikes.setText(mUser.getLikes().toString());
        }
        if(mUser.getLocation() != null)
        {
            etLocation.setText(mUser.getLocation());
        }
        if(mUser.getName() != null)
        {
            etFullName.setText(mUser.getName());
        }

        if (mUser.getProfileImageUri() != null) {
            Glide.with(getActivity())
                    .load(mUser.getProfileImageUri())
                    .into(ivProfilePicture);
        }

    }

    /**
     *  AlertDialog for enabling Location
     */
    private void showAlert() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("Enable Location")
                .setMessage("Your Locations Settings is set to 'Off'.\nPlease Enable Location to " +
                        "use this app")
                .setPositiveButton("Location Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        // Opens the system location settings without waiting for a result, so the
                        // user has to tap again after turning a provider on.
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    }
                });
        dialog.show();
    }

    private boolean isLocationEnabled() {

        // Either provider alone is enough for getLocation to request a fix.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results must be forwarded here so that the dispatcher can call getLocation after a grant
        // for request code 2.
        ProfileFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any pending single update, so the listener does not fire after the views are
        // gone.
        locationManager.removeUpdates(locationListenerGPS);
    }

    /**
     * The listed permissions are the ones the dispatcher requests before it calls this method.
     */
    @NeedsPermission({android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION}
    )
    public void getLocation() {
        // Here either permission alone lets the request go ahead, although the dispatcher asks for
        // both.
        if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(),
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Asks the network provider, or GPS when only GPS is on, for one fix only. The null
            // Looper makes the callback run on the calling thread's looper.
            locationManager.requestSingleUpdate(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER, locationListenerGPS, null);
        }
    }

}
