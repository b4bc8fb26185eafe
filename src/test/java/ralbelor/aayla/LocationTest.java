/*
 * Tests how the ask and profile screens fill in and save the user's location. A GPS button asks
 * for permission, and then each enabled provider gives a fix. The fragment's Geocoder turns the
 * fix into "city, state", and that text and the coordinates are written into the user record.
 * Robolectric shadows switch providers on and off, answer the permission request and set what the
 * geocoder returns. Each test follows the same order: open(), a click that requests permission,
 * answerPermissions(), fix(), then checks on the view or on the saved record.
 */
package ralbelor.aayla;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

import ralbelor.aayla.activities.MainActivity;
import ralbelor.aayla.fragments.AskQuestionFragment;
import ralbelor.aayla.fragments.ProfileFragment;
import ralbelor.aayla.models.User;
import ralbelor.aayla.models.UserDao;
import ralbelor.aayla.util.StringUtil;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Short names for the two answers that answerPermissions() passes on.
     */
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    @Test
    public void theAskGpsButtonSetsAndSavesTheGeocodedFix() throws Exception {
        MainActivity main = open();

        // On the ask screen, toggleDesc starts the location request; answerPermissions() needs
        // that pending request.
        main.findViewById(R.id.toggleDesc).performClick();
        answerPermissions(main, GRANTED);
        // The fragment class tells fix() which screen's geocoder to set.
        fix(main, AskQuestionFragment.class, 39.78, -89.65);

        assertEquals("Springfield, IL", Host.text(main, R.id.etLocation));
        assertSaved(39.78, -89.65);
    }

    @Test
    public void providersOffShowTheDialogAndADeniedPermissionKeepsTheLocation() throws Exception {
        MainActivity main = open();
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, tapping the location field must show the settings dialog and
        // not ask for permission.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        main.findViewById(R.id.etLocation).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your Locations Settings is set to 'Off'.\nPlease Enable Location to use this app",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No permission was requested while the providers were off.
        assertNull(shadowOf(main).getLastRequestedPermission());

        // The network provider is switched back on, so the next tap goes as far as asking for
        // permission.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        main.findViewById(R.id.toggleDesc).performClick();
        // Denied: the fix that follows must leave both the field and the record at the
        // placeholder.
        answerPermissions(main, DENIED);
        fix(main, AskQuestionFragment.class, 39.78, -89.65);
        assertEquals("location", Host.text(main, R.id.etLocation));
        assertEquals("location", saved().getLocation());
    }

    @Test
    public void withTheNetworkOffTheFixComesFromTheSatellitesAndOneWithNoAddressKeepsTheLocation() throws Exception {
        MainActivity main = open();
        // Only the GPS provider is left on, so the fixes below come from it alone.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        main.findViewById(R.id.toggleDesc).performClick();
        answerPermissions(main, GRANTED);
        // Latitude 0 makes the geocoder return no address, so nothing changes.
        fix(main, AskQuestionFragment.class, 0, 0);
        assertEquals("location", Host.text(main, R.id.etLocation));

        // Permission was granted above, so this tap needs no answer before the next fix.
        main.findViewById(R.id.toggleDesc).performClick();
        fix(main, AskQuestionFragment.class, 39.78, -89.65);
        assertSaved(39.78, -89.65);
    }

    @Test
    public void theProfileGpsButtonSavesTheCoordinatesOfThisFix() throws Exception {
        MainActivity main = open();
        // Switches to the profile tab, whose ibGps button and tvLocation view are used below.
        Host.tab(main, R.id.action_user);

        main.findViewById(R.id.ibGps).performClick();
        answerPermissions(main, GRANTED);
        fix(main, ProfileFragment.class, 39.78, -89.65);

        assertEquals("Springfield, IL", Host.text(main, R.id.tvLocation));
        assertSaved(39.78, -89.65);
    }

    @Test
    public void aCityWithoutAGeocoderGivesNoCoordinates() {
        // With no geocoder on the device, getLatLng returns null and not coordinates.
        ShadowGeocoder.setIsPresent(false);
        assertNull(StringUtil.getLatLng("Springfield, IL", RuntimeEnvironment.getApplication()));
    }

    @Test
    public void withTheNetworkOffTheProfileFixComesFromTheSatellitesAndOneWithNoAddressKeepsTheLocation() throws Exception {
        MainActivity main = open();
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Host.tab(main, R.id.action_user);

        main.findViewById(R.id.ibGps).performClick();
        answerPermissions(main, GRANTED);
        fix(main, ProfileFragment.class, 0, 0);
        // The fix with no address must leave the saved location as it was.
        assertEquals("location", saved().getLocation());

        main.findViewById(R.id.ibGps).performClick();
        fix(main, ProfileFragment.class, 39.78, -89.65);
        assertSaved(39.78, -89.65);
    }

    /** Signs in a user whose location is not set yet and opens the main screen, both providers on. */
    private static MainActivity open() throws Exception {
        // The user "me" with the placeholder location and coordinates of 0.
        User me = new User(null, "Ann", "http://example.com/a.png", "me", "t-me", null, 1L, "location",
                0L, 0L, 0L, 1f, 0L, 0, 0, null);
        // The record is written before sign-in, so the main screen finds it.
        new UserDao(FirebaseDatabase.getInstance().getReference()).insert(me, null);
        Host.signIn("me", "Ann", "http://example.com/a.png");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The network provider is switched on here; tests switch providers off again as they need.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Host.idle();
        return main;
    }

    /** The system's answer to the screen's permission request, as the user gives it. */
    private static void answerPermissions(Activity activity, int result) {
        // The screen's last permission request; it is used below without a null check, so a click
        // that makes a request must come first.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (result == GRANTED) {
            // The permissions are also granted to the application, so later permission checks pass
            // as well as this callback.
            shadowOf((Application) RuntimeEnvironment.getApplication())
                    .grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        }
        // The same answer is given for each permission in the request.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        Host.idle();
    }

    /**
     * A fix at the given place from each provider that is on. The screen's geocoder knows it as
     * Springfield, IL, and (0, 0), open sea, as no address.
     */
    private static void fix(MainActivity main, Class<? extends Fragment> screen, double latitude, double longitude)
            throws Exception {
        // The container fragment holds its pages in its child manager; the page of the given class
        // is chosen, and otherwise the container itself is used.
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        for (Fragment page : fragment.getChildFragmentManager().getFragments()) {
            if (screen.isInstance(page)) fragment = page;
        }
        // The geocoder is read from the screen's private field named "geocoder".
        Field geocoder = screen.getDeclaredField("geocoder");
        geocoder.setAccessible(true);
        Address address = new Address(Locale.US);
        address.setLocality("Springfield");
        address.setAdminArea("IL");
        shadowOf((Geocoder) geocoder.get(fragment)).setFromLocation(
                latitude == 0 ? Collections.<Address>emptyList() : Collections.singletonList(address));
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // getProviders(true) lists only the enabled providers, so each enabled provider delivers
        // one fix at the same place.
        for (String provider : manager.getProviders(true)) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            shadowOf(manager).simulateLocation(location);
        }
        // Runs the location callbacks and the database writes they start.
        Host.idle();
    }

    private static void assertSaved(double latitude, double longitude) {
        User me = saved();
        assertEquals("Springfield, IL", me.getLocation());
        // Coordinates are compared to within 1e-9.
        assertEquals(latitude, me.getLatitude(), 1e-9);
        assertEquals(longitude, me.getLongitude(), 1e-9);
    }

    private static User saved() {
        // The first child under "User"; the tests insert only "me", so that child is "me".
        return Host.read("User").getChildren().iterator().next().getValue(User.class);
    }
}
