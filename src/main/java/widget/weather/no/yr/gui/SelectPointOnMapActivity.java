package widget.weather.no.yr.gui;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import widget.weather.no.yr.R;
import widget.weather.no.yr.data.Geocoding;
import widget.weather.no.yr.gui.dialog.AddressModificationDialog;
import widget.weather.no.yr.gui.dialog.DownloadLocationsDialog;
import widget.weather.no.yr.gui.dialog.ProgressBarDialog;

/**
 * Responsible for running a map where the user selects a point.
 * When the user drags the marker to a point and presses the finish menu action,
 * a reverse lookup for the country and nearest place is done.
 * The user is then given a chance to tweak the country and city using an AddressModificationDialog.
 * When the user then confirms, the result data including latitude, longitude, country
 * and city is returned to the calling activity and the Activity finishes with RESULT_OK.
 */

public class SelectPointOnMapActivity extends AppCompatActivity implements DownloadLocationsDialog.DialogActionHandler {

    /**
     * Lives in a fragment found by tag, so the marker position is not lost when the activity is
     * recreated.
     */
    private RetainedFragment retainedFragment = null; // current spec and data to determine the loc
    private GoogleMap googleMap = null; // the 3rd party map instance

    // fields for bundle extras
    public static final String LATITUDE_KEY = "latitude_key";
    public static final String LONGITUDE_KEY = "longitude_key";
    public static final String COUNTRY_KEY = "country_key";
    public static final String PLACE_KEY = "place_key";

    // identifiers for dialogs
    private static final String dialogActionHandlerIdentifier = "dahIdent";

    /**
     * Intent extras are read only when no fragment with RetainedFragment.TAG exists yet; a
     * recreated activity keeps the fragment's coordinates instead.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_point);

        setupToolbar();

        FragmentManager fragmentManager = getFragmentManager();
        retainedFragment = (RetainedFragment) fragmentManager.findFragmentByTag(RetainedFragment.TAG);

        // create a retained fragment to store the loc selections and data
        if (retainedFragment == null) {
            Intent intent = getIntent();
            double latitude
                    = intent.getDoubleExtra(LATITUDE_KEY, RetainedFragment.defaultLatitude);
            double longitude
                    = intent.getDoubleExtra(LONGITUDE_KEY, RetainedFragment.defaultLongitude);
            retainedFragment = RetainedFragment.newInstance(latitude, longitude);
            fragmentManager.beginTransaction()
                    .add(retainedFragment, RetainedFragment.TAG)
                    .commit();
            // forcing retainedFragment to have an instance
            fragmentManager.executePendingTransactions();
        }

        MapFragment mapFragment = (MapFragment) fragmentManager.findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;

                // adds a marker to the map to allow the user to change the loc
                MarkerOptions markerOptions = new MarkerOptions();
                // Reads from the fragment, so after recreation the marker reappears where it was
                // last dropped.
                markerOptions.position(new LatLng(retainedFragment.latitude, retainedFragment.longitude));
                markerOptions.draggable(true);
                markerOptions.title(getResources().getString(R.string.long_click_n_drag));
                googleMap.addMarker(markerOptions);

                map.setBuildingsEnabled(false);
                map.setIndoorEnabled(false);
                map.setTrafficEnabled(false);

                // when the marker has been dragged, its new position is stored
                map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDragStart(Marker marker) {} // ignored callback

                    @Override
                    public void onMarkerDrag(Marker marker) {} // ignored callback

                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                        LatLng place = marker.getPosition();
                        // Only the end of a drag is stored, so the finish action always sees where
                        // the marker was released.
                        retainedFragment.latitude = place.latitude;
                        retainedFragment.longitude = place.longitude;
                    }
                });

                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        marker.showInfoWindow(); // shows the hint on what to do
                        // Returning true stops the map's default marker-click handling, so the
                        // info window is opened explicitly on the line above.
                        return true; // all is handled and done
                    }
                });

                // explain the map to the user while the marker is still at the default coordinates
                if ((retainedFragment.latitude == RetainedFragment.defaultLatitude) &&
                        (retainedFragment.longitude == RetainedFragment.defaultLongitude)) {
                    // Exact double comparison: a caller that passes exactly 32, -42 also gets this
                    // hint.
                    Toast.makeText(SelectPointOnMapActivity.this,
                            getResources().getString(R.string.drag_marker_to_loc),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitle(getResources().getString(R.string.pick_loc_for_forcast));
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_point_on_map_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_map_select_finish) {
            // the marker must have been moved away from the default position
            boolean markerMoved = ((retainedFragment.latitude != RetainedFragment.defaultLatitude) ||
                    (retainedFragment.longitude != RetainedFragment.defaultLongitude));
            // Exact comparison against the defaults. A marker released at exactly 32, -42, or a
            // caller passing those values and never dragging, is treated as unmoved and blocks
            // finishing.
            if (!markerMoved) {
                Toast.makeText(this, "the marker hasn't been moved", Toast.LENGTH_LONG).show();
                return true;
            }
            // Returns at once. The activity finishes later in onDialogAction, and only after the
            // user confirms the address dialog.
            retainedFragment.reverseGeocodeAndReturnResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDialogAction(Bundle dahBundleArguments, boolean confirmed) {
        // Only the identifier put into the dialog bundle in onPostExecute is handled. Any other
        // value, including 0 when the key is missing, is ignored.
        switch (dahBundleArguments.getInt(dialogActionHandlerIdentifier)) {
            case AddressModificationDialog.dialogActionHandlerIdentifier: { // the continue selecting a forecast loc action
                if (!confirmed) { // the address was not confirmed
                    return;
                }
                // Place and country come from the dialog's bundle and may have been edited by the
                // user. The coordinates come from the fragment.
                String place = dahBundleArguments.getString(PLACE_KEY);
                String country = dahBundleArguments.getString(COUNTRY_KEY);
                Intent intent = new Intent();
                intent.putExtra(COUNTRY_KEY, country);
                intent.putExtra(PLACE_KEY, place);
                intent.putExtra(LATITUDE_KEY, retainedFragment.latitude);
                intent.putExtra(LONGITUDE_KEY, retainedFragment.longitude);
                setResult(RESULT_OK, intent);
                finish();
                return;
            }
        }
    }

    /**
     * Holds the selected coordinates and runs the reverse geocode. The activity finds it again by
     * TAG.
     */
    public static class RetainedFragment extends FragmentRetained {

        // fields for getting and restoring state
        private static final String LAT_KEY = "lat_key";
        private static final String LNG_KEY = "lng_key";
        private static final String PLACE_KEY = "place_key";
        private static final String COUNTRY_KEY = "country_key";

        // data fields
        public static final String TAG = "retained_fragment";
        /**
         * Float literals widened to double. 32 and -42 are exact in float, so the == checks
         * against these constants compare as written.
         */
        public static final double defaultLatitude = 32f;
        public static final double defaultLongitude = -42f;
        public double longitude = defaultLongitude;
        public double latitude = defaultLatitude;

        /**
         * The framework needs a public no-argument constructor to re-create the fragment, which is
         * why newInstance passes the starting coordinates as arguments.
         */
        public RetainedFragment() {} // default constructor

        public static RetainedFragment newInstance(double latitude, double longitude) {
            RetainedFragment fragment = new RetainedFragment();

            Bundle args = new Bundle();
            args.putDouble(LAT_KEY, latitude);
            args.putDouble(LNG_KEY, longitude);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            // Overwrites the field defaults with the coordinates from newInstance. A missing key
            // falls back to the defaults.
            latitude = args.getDouble(LAT_KEY, defaultLatitude);
            longitude = args.getDouble(LNG_KEY, defaultLongitude);
        }

        public void reverseGeocodeAndReturnResult() {
            new AsyncTask<Void, Void, Bundle>() {

                @Override
                protected void onPreExecute() {
                    ProgressBarDialog pbd = ProgressBarDialog.newInstance();
                    // This tag must match the lookup that dismisses the dialog in onPostExecute.
                    pbd.show(getFragmentManager(), "progressDialog");
                }

                @Override
                protected Bundle doInBackground(Void... params) {

                    Address address = null;
                    // Without a Geocoder the result is null and the dialog opens with "-" for both
                    // fields.
                    if (Geocoder.isPresent()) {
                        Geocoder geocoder = new Geocoder(getActivity().getApplicationContext(),
                                Locale.getDefault());

                        List<Address> results = null;
                        try {
                            // At most one address is asked for, and only the first is used. The
                            // fields are read on the background thread.
                            results = geocoder.getFromLocation(latitude, longitude, 1);
                        } catch (IOException e) {
                            // treated as no result
                            e.printStackTrace();
                        }

                        if (results != null && !results.isEmpty()) {
                            address = results.get(0);
                        }
                    }

                    // No address, an I/O failure or no geocoder all end here. The user can still
                    // confirm the "-" placeholders.
                    if (address == null) {
                        return null;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString(COUNTRY_KEY, address.getCountryName());
                    String locName = Geocoding.getPlaceName(address);
                    bundle.putString(PLACE_KEY, locName);

                    return bundle;
                }

                @Override
                protected void onPostExecute(final Bundle dataBundle) {
                    executeWhenResumed(new Runnable() {
                        public void run() {

                            // find the dialog created in onPreExecute and dismiss it
                            DialogFragment dialogFragment
                                    = (DialogFragment) getFragmentManager()
                                    .findFragmentByTag("progressDialog");
                            dialogFragment.dismiss();

                            // "-" stands in for a null or empty place or country, so the dialog
                            // never gets an empty value.
                            String place = "-";
                            String country = "-";
                            if (dataBundle != null) {
                                if (dataBundle.getString(PLACE_KEY) != null
                                        && dataBundle.getString(PLACE_KEY).length() != 0) {
                                    place = dataBundle.getString(PLACE_KEY);
                                }
                                if (dataBundle.getString(COUNTRY_KEY) != null
                                        && dataBundle.getString(COUNTRY_KEY).length() != 0) {
                                    country = dataBundle.getString(COUNTRY_KEY);
                                }
                            }

                            // set up the arguments bundle and populate with dialog specific stuff
                            Bundle bundle = new Bundle();
                            bundle.putInt(dialogActionHandlerIdentifier, AddressModificationDialog.dialogActionHandlerIdentifier);
                            AddressModificationDialog amd =
                                    AddressModificationDialog.newInstance(bundle, country, place);
                            amd.show(getFragmentManager(), "AddressModificationDialog");

                        }
                    });
                }
            }.execute();
        }
    }
}
