package widget.weather.no.yr;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The device's geocoding service as the host gives it: Robolectric's own geocoder keeps its
 * answers per Geocoder object, and the app makes a new one for each lookup, so this shadow answers
 * every Geocoder from the addresses the host knows, nearest first within one degree.
 */
@Implements(Geocoder.class)
public class HostGeocoder {

    private static final List<Address> known = new ArrayList<>();

    public static void add(Address address) {
        known.add(address);
    }

    @Resetter
    public static void reset() {
        known.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Comparator<Address> byDistance = Comparator.comparingDouble(
                a -> Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude));
        return known.stream()
                .filter(a -> Math.abs(a.getLatitude() - latitude) <= 1 && Math.abs(a.getLongitude() - longitude) <= 1)
                .sorted(byDistance).limit(maxResults).collect(Collectors.toList());
    }
}
