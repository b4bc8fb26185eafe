package ralbelor.aayla.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.format.DateUtils;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Provides static methods for manipulating strings.
 *
 */
public final class StringUtil {

    private StringUtil() {}

    public static String getRelativeTimeSpanString(Date startDate){
        return DateUtils.getRelativeTimeSpanString(startDate.getTime()).toString().replace("in ", "").replace(" ago", "").replace(" minutes", "m").replace(" minute", "m").replace(" hours", "h").replace(" hour", "h").replace("yesterday", "1d");
    }

    /**
     * Removes all non-digit characters from a phoneNumber. If the value provided is null, then null
     * will be returned.
     */
    public static String cleanPhoneNumber(String phoneNumber) {
        return (phoneNumber != null) ? phoneNumber.replaceAll("[^0-9]", "") : phoneNumber;
    }

    /**
     * Checks if two strings are equal. This is different from String.equals in that it also
     * handles null values.
     * @param s1 the first string to compare
     * @param s2 the second string to compare to
     * @return {@code true} if the strings are equal to one another, otherwise {@code false}
     */
    public static boolean equals(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    public static String join(String sep, List<? extends Object> objects) {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;

        for (Object obj : objects) {
            if (!isFirst)
                sb.append(sep);
            isFirst = false;
            sb.append(obj);
        }

        return sb.toString();
    }

    public static String singleLineAddress(Address address) {
        // index of the last address line, -1 if there are none
        int lines = address.getMaxAddressLineIndex();

        if (lines < 0)
            return "";

        StringBuilder sb = new StringBuilder();

        sb.append(address.getAddressLine(0));

        for (int i = 1; i <= lines; i++) {
            sb.append(", ");
            sb.append(address.getAddressLine(i));
        }

        return sb.toString();
    }

    public static LatLng getLatLng(String city, Context mApplicationContext) {

        List<LatLng> ll = null;
        if (Geocoder.isPresent()) {
            try {
                Geocoder gc = new Geocoder(mApplicationContext);
                List<Address> addresses = gc.getFromLocationName(city, 5); // get the found Address Objects

                ll = new ArrayList<LatLng>(addresses.size()); // A list to save the coordinates if they are available
                for (Address a : addresses) {
                    if (a.hasLatitude() && a.hasLongitude()) {
                        ll.add(new LatLng(a.getLatitude(), a.getLongitude()));
                    }
                }
            } catch (IOException ex) {
            }
        }
        return ll == null || ll.isEmpty() ? null : ll.get(0);
    }

    public static float getDistanceBetween(LatLng l1, LatLng l2){
        float[] results = {0f};

        Location.distanceBetween(
                l1.latitude,
                l1.longitude,
                l2.latitude,
                l2.longitude,
                results); // This should give back the in meter values

        if (results.length >= 1)
        {
            return results[0];
        }

        return -1;

    }
}
