/*
 * Exercises the parts of the app that need Google Play services or the device's location: picking
 * and naming a point on the map, asking for the location permission, the LocationFinder callbacks,
 * and the configuration screen's choices when Play services are absent. Device state comes from
 * Host and HostGeocoder. installPlayServices makes the package present, shadow grants give
 * permissions, simulated fixes feed the LocationManager, and HostGeocoder.add supplies the address
 * a lookup returns. Host.waitFor is used wherever a result arrives after main-looper work or on
 * another thread.
 */
package widget.weather.no.yr;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import widget.weather.no.yr.data.PrefsWidgetSettings;
import widget.weather.no.yr.gui.ConfigActivityV2;
import widget.weather.no.yr.gui.SelectPointOnMapActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that run through Google Play services (its stand-in) and the device's location. */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesJobsTest {

    @Test
    public void pickPointOnMapByDraggingTheMarkerAndEditingTheAddress() {
        // The package is installed before setup() so the activity already sees it when it starts.
        Host.installPlayServices();
        ActivityController<SelectPointOnMapActivity> controller =
                Robolectric.buildActivity(SelectPointOnMapActivity.class).setup();
        SelectPointOnMapActivity activity = controller.get();
        // A condition that is already true makes waitFor idle the main looper once and return,
        // draining work posted during setup before the map's size is read.
        Host.waitFor(() -> true);
        ShadowActivity shadow = shadowOf(activity);

        // Finishing before any drag must be refused with a toast and leave the activity open.
        shadow.clickMenuItem(R.id.action_map_select_finish);
        assertEquals("the marker hasn't been moved", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        View map = activity.getFragmentManager().findFragmentById(R.id.map).getView();
        float w = map.getWidth(), h = map.getHeight();
        assertTrue(w > 0 && h > 0);
        // the marker starts at 32, -42; drag it to 45 N, 90 E
        float fromX = (-42 + 180) / 360f * w, fromY = (90 - 32) / 180f * h;
        // Pixels come from a plain latitude/longitude grid over the map view: x = (lng + 180) /
        // 360 × width and y = (90 − lat) / 180 × height. So 90 E gives x = 0.75 w and 45 N gives y
        // = 0.25 h, while the start point 32, −42 gives about 0.383 w and 0.322 h.
        float toX = (90 + 180) / 360f * w, toY = (90 - 45) / 180f * h;
        // The drag is sent as down, one move at the midpoint, then up, each through
        // dispatchTouchEvent on the map view.
        touch(map, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(map, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2);
        touch(map, MotionEvent.ACTION_UP, toX, toY);

        Address address = new Address(Locale.ENGLISH);
        address.setLocality("Urumqi");
        address.setCountryName("China");
        address.setLatitude(44.8);
        address.setLongitude(89.6);
        // At 44.8, 89.6 the address lies within one degree of the dropped point 45, 90, so
        // HostGeocoder returns it for the lookup made on finish.
        HostGeocoder.add(address);

        shadow.clickMenuItem(R.id.action_map_select_finish);
        // The dialog appears only after the lookup, so the test polls for its tag instead of
        // checking straight after the click.
        Host.waitFor(() -> activity.getFragmentManager().findFragmentByTag("AddressModificationDialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("AddressModificationDialog");
        EditText place = dialog.getView().findViewById(R.id.adderss_modif_place_et);
        EditText country = dialog.getView().findViewById(R.id.adderss_modif_country_et);
        assertEquals("Urumqi", place.getText().toString());
        assertEquals("China", country.getText().toString());
        // The edited name, not the geocoded one, must come back in the result, as the PLACE_KEY
        // assertion checks.
        place.setText("Ürümqi");
        dialog.getView().findViewById(R.id.dialog_tv_ok).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // Half a degree of tolerance absorbs the rounding from turning the pixel drag back into
        // coordinates.
        assertEquals(45, result.getDoubleExtra(SelectPointOnMapActivity.LATITUDE_KEY, 0), 0.5);
        assertEquals(90, result.getDoubleExtra(SelectPointOnMapActivity.LONGITUDE_KEY, 0), 0.5);
        assertEquals("Ürümqi", result.getStringExtra(SelectPointOnMapActivity.PLACE_KEY));
        assertEquals("China", result.getStringExtra(SelectPointOnMapActivity.COUNTRY_KEY));
    }

    @Test
    public void mapOpensWithTheGivenPointAndFinishesWithItUnmoved() {
        // The extras give the marker's starting point, 10 N 20 E, instead of the default one.
        Intent intent = new Intent(Host.app(), SelectPointOnMapActivity.class)
                .putExtra(SelectPointOnMapActivity.LATITUDE_KEY, 10.0)
                .putExtra(SelectPointOnMapActivity.LONGITUDE_KEY, 20.0);
        SelectPointOnMapActivity activity = Robolectric.buildActivity(SelectPointOnMapActivity.class, intent).setup().get();
        Host.waitFor(() -> true);
        View map = activity.getFragmentManager().findFragmentById(R.id.map).getView();
        // a press on the marker where the extras put it is taken by the map
        assertTrue(map.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN,
                (20 + 180) / 360f * map.getWidth(), (90 - 10) / 180f * map.getHeight())));

        // Unlike the first test, finishing with an unmoved marker must open the naming dialog when
        // the point came from the extras; with no known address near 10, 20 the place field shows
        // a dash.
        shadowOf(activity).clickMenuItem(R.id.action_map_select_finish);
        Host.waitFor(() -> activity.getFragmentManager().findFragmentByTag("AddressModificationDialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("AddressModificationDialog");
        assertEquals("-", ((EditText) dialog.getView().findViewById(R.id.adderss_modif_place_et)).getText().toString());
        dialog.getView().findViewById(R.id.dialog_tv_ok).performClick();
        // A zero delta requires the latitude to come back exactly as given, since the marker never
        // moved.
        assertEquals(10, shadowOf(activity).getResultIntent().getDoubleExtra(SelectPointOnMapActivity.LATITUDE_KEY, 0), 0);
    }

    @Test
    public void grantingLocationPermissionRefreshesTheWidget() {
        // Widget id 5 travels in the extras and must reappear on the refresh broadcast.
        Intent intent = new Intent(Host.app(), GrantPermissionActivity.class).putExtra(GrantPermissionActivity.KEY_WIDGET_ID, 5);
        GrantPermissionActivity activity = Robolectric.buildActivity(GrantPermissionActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.grant_permission).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);

        // The permission answer is delivered by hand, as a granted result for the request code and
        // permission the activity asked for.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        // The first broadcast must be an explicit TRIGGER_REFRESH to WeatherWidget for widget 5,
        // with force_reload set.
        Intent refresh = shadowOf(Host.app()).getBroadcastIntents().get(0);
        assertEquals("widget.weather.no.yr.TRIGGER_REFRESH", refresh.getAction());
        assertEquals("widget.weather.no.yr.gui.WeatherWidget", refresh.getComponent().getClassName());
        assertEquals(5, refresh.getIntExtra("appWidgetId", -1));
        assertTrue(refresh.getBooleanExtra("force_reload", false));
    }

    @Test
    public void deniedPermissionSendsNothingAndGrantedOneClosesAtOnce() {
        Intent intent = new Intent(Host.app(), GrantPermissionActivity.class).putExtra(GrantPermissionActivity.KEY_WIDGET_ID, 5);
        GrantPermissionActivity activity = Robolectric.buildActivity(GrantPermissionActivity.class, intent).setup().get();
        activity.findViewById(R.id.grant_permission).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A denial must still close the screen but send no refresh broadcast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(Host.app()).getBroadcastIntents().isEmpty());

        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the permission already held, a fresh screen must finish during setup without any
        // tap.
        assertTrue(Robolectric.buildActivity(GrantPermissionActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void locationFinderHandsOnDeviceFixesOrReportsWhyNot() {
        // Callbacks are recorded as strings so the kind and order of each report can be compared.
        List<String> events = new ArrayList<>();
        LocationFinder.Callback callback = new LocationFinder.Callback() {
            @Override
            public void onLocationUpdated(Location location) {
                events.add("fix " + location.getLatitude());
            }

            @Override
            public void onFailed() {
                events.add("failed");
            }

            @Override
            public void onFailedMissingPermission() {
                events.add("no permission");
            }
        };
        // Without the permission the callback fires during startLooking itself, as the assertion
        // follows with no wait.
        new LocationFinder().startLooking(Host.app(), callback);
        assertEquals(Collections.singletonList("no permission"), events);

        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        events.clear();
        // With the permission but no Play services package, the finder must report a failure; it
        // arrives later, so the test polls for it.
        new LocationFinder().startLooking(Host.app(), callback);
        Host.waitFor(() -> !events.isEmpty());
        assertEquals(Collections.singletonList("failed"), events);

        Host.installPlayServices();
        LocationManager manager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // The fix is simulated before startLooking, so the finder can hand it on as its first
        // report.
        shadowOf(manager).simulateLocation(location(59.9, 10.7));
        events.clear();
        LocationFinder finder = new LocationFinder();
        finder.startLooking(Host.app(), callback);
        Host.waitFor(() -> !events.isEmpty());
        assertEquals("fix 59.9", events.get(0));
        // The second fix is stamped two seconds later on the shadow clock. The same finder must
        // pass it on as a further update and keep it as its current location.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        shadowOf(manager).simulateLocation(location(60.4, 5.3));
        Host.waitFor(() -> events.contains("fix 60.4"));
        assertEquals(60.4, finder.getLocation().getLatitude(), 0);
        finder.cleanup();
    }

    @Test
    public void withoutPlayServicesTheGpsChoicesAreOffAndAStoredOneFallsBackToTheList() {
        // A stored GPS_CURRENT setting for widget 3 is written before the screen opens. Without
        // Play services the screen must fall back to the first choice and disable the other two.
        Host.app().getSharedPreferences("locs", Context.MODE_PRIVATE).edit().putString("3",
                PrefsWidgetSettings.createSettingString("GPS_CURRENT", null, null, null, null,
                        0, 50, 255, 0, 255, 0, 255, 50, 7, null, 1, null, true)).commit();
        Intent intent = new Intent(Host.app(), ConfigActivityV2.class).putExtra("appWidgetId", 3);
        ConfigActivityV2 activity = Robolectric.buildActivity(ConfigActivityV2.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.config_lv);
        RadioGroup choices = activity.adapter.getView(0, null, list).findViewById(R.id.li_radio_group);
        assertTrue(((android.widget.RadioButton) choices.getChildAt(0)).isChecked());
        assertFalse(choices.getChildAt(1).isEnabled());
        assertFalse(choices.getChildAt(2).isEnabled());

        // Finishing with that fallback must be refused with the location_not_selected toast and
        // keep the screen open.
        shadowOf(activity).clickMenuItem(R.id.action_finish);
        assertEquals(activity.getString(R.string.location_not_selected), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    private static Location location(double lat, double lng) {
        // Fixes are network-provider fixes stamped with the current wall-clock time, like the one
        // simulated in StartApp.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static MotionEvent event(int action, float x, float y) {
        // Down time and meta state are both 0; only the action and position vary between events.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    private static void touch(View view, int action, float x, float y) {
        // The return value is dropped here, unlike the marker-press check, which asserts it.
        view.dispatchTouchEvent(event(action, x, y));
    }
}
