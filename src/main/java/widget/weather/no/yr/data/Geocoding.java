/*
 * Turns a Location into an Address with the platform Geocoder and reduces an Address to a single
 * place name. reverseGeocode asks for at most one result. It yields null for a null context or
 * location, when no geocoder is present, on an IOException, or when nothing is found. getPlaceName
 * accepts that null and returns null for it.
 */
package widget.weather.no.yr.data;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Geocoding {

    public static Address reverseGeocode(Context ctx, Location location){

        if(ctx==null){
            return null;
        }

        if(location==null){
            return null;
        }

        Address address = null;

        if(Geocoder.isPresent()){
            Geocoder gcd = new Geocoder(ctx, Locale.getDefault());
            List<Address> addresses;
            try {
                addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
                addresses = null;
            }
            if(addresses != null && !addresses.isEmpty()){
                address = addresses.get(0);
            }
        }

        return address;
    }

    public static String getPlaceName(Address address){
        if(address==null){
            return null;
        }

        // Tries the most specific field first: locality, then sub-locality, sub-admin area and
        // admin area.
        String locality = address.getLocality();
        if(locality!=null && !locality.isEmpty()){
            return locality;
        }

        String subLocality = address.getSubLocality();
        if(subLocality!=null && !subLocality.isEmpty()){
            return subLocality;
        }

        String subAdminArea = address.getSubAdminArea();
        if(subAdminArea!=null && !subAdminArea.isEmpty()){
            return subAdminArea;
        }

        String adminArea = address.getAdminArea();
        if(adminArea!=null && !adminArea.isEmpty()){
            return adminArea;
        }

        // Reached only when adminArea is null or empty, and that value is returned.
        return adminArea;
    }

}
