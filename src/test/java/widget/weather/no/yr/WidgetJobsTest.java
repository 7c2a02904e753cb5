/*
 * Drives WeatherWidget as Robolectric's home screen would. Each test places a widget and stores
 * its settings in the locs preferences, sends the update or click broadcast, then waits for the
 * forecast stored in the forecasts preferences and for the list the widget shows. Expected images
 * are rebuilt with WidgetsImageGenerator from the same settings and width and compared pixel by
 * pixel, so the tests depend on that generator drawing the same bitmap for the same input. Rows
 * are read through Host from WidgetListService's factory. Keys in forecasts follow the widget id:
 * the id itself, plus the millisDataRetrieved and tooManyRequests prefixes.
 */
package widget.weather.no.yr;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import widget.weather.no.yr.data.ObjSerialization;
import widget.weather.no.yr.data.PrefsWidgetSettings;
import widget.weather.no.yr.data.WeatherForecastForLoc;
import widget.weather.no.yr.data.WidgetListService;
import widget.weather.no.yr.gui.ConfigActivityV2;
import widget.weather.no.yr.gui.WeatherWidget;
import widget.weather.no.yr.gui.WidgetsImageGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The widget on Robolectric's home screen, refreshed from the web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    private static final String OSLO = "https://www.yr.no/place/Norway/Oslo/Oslo/forecast_hour_by_hour.xml";
    /**
     * One hour in milliseconds, used for row lengths and the refresh window.
     */
    private static final long HOUR = 3600 * 1000;

    private Context app;
    private ShadowAppWidgetManager widgets;
    private SharedPreferences locs, forecasts;

    @Before
    public void setUp() {
        app = Host.app();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        locs = app.getSharedPreferences("locs", Context.MODE_PRIVATE);
        forecasts = app.getSharedPreferences("forecasts", Context.MODE_PRIVATE);
        // Registering the receiver here lets every broadcast the tests send reach WeatherWidget.
        Host.registerWidgetReceiver();
    }

    @Test
    public void listPlaceWidgetShowsTheChunkedForecastWithItsButtons() throws Exception {
        // A list place at detail level 1.
        int id = placeWidget(settings("DATA_LOC", OSLO, null, 1));
        sendUpdate(id);
        // Right after the update the widget must show the refreshing image, before any forecast
        // arrives.
        assertTrue(Host.widgetView(id).findViewById(R.id.widgetRefreshingImgView) != null);
        assertTrue(showsText(id, R.string.widget_refreshing));

        WeatherForecastForLoc stored = awaitForecast(id);
        assertEquals("Oslo", stored.getPlaceName());
        // At detail level 1 the forecast comes as 16 rows of three hours each, 48 hours in all.
        assertEquals(16, stored.getData().size());
        assertEquals(3 * HOUR, stored.getData().get(0).getTimeEnd() - stored.getData().get(0).getTimeStart());
        // The retrieval time must fall within the last minute, so it was stamped by this refresh.
        assertTrue(System.currentTimeMillis() - forecasts.getLong("millisDataRetrieved" + id, 0) < 60000);

        RemoteViews row = Host.row(id);
        assertNotNull(Host.image(row.apply(app, new FrameLayout(app)), R.id.imageView0));
        // The link button's fill-in intent must carry the click type, the page URL derived from
        // the forecast URL, and the widget id.
        Intent link = Host.fillInIntent(row, R.id.imgBtnToYR);
        assertEquals(WeatherWidget.LIST_ITEM_CLICK_TYPE_LINK, link.getIntExtra(WeatherWidget.LIST_ITEM_CLICK_KEY, 0));
        assertEquals("https://www.yr.no/place/Norway/Oslo/Oslo/hour_by_hour.html", link.getStringExtra(WeatherWidget.URL_KEY));
        assertEquals(id, link.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(WeatherWidget.LIST_ITEM_CLICK_TYPE_SETTINGS,
                Host.fillInIntent(row, R.id.imgBtnSettings).getIntExtra(WeatherWidget.LIST_ITEM_CLICK_KEY, 0));
        assertEquals(WeatherWidget.LIST_ITEM_CLICK_TYPE_REFRESH,
                Host.fillInIntent(row, R.id.imgBtnRefresh).getIntExtra(WeatherWidget.LIST_ITEM_CLICK_KEY, 0));
    }

    @Test
    public void mapPointWidgetShowsTheCoordinateForecastUnderTheStoredNames() throws Exception {
        // A map point stored with its names and the coordinates 51.05, 3.72, at detail level 0.
        int id = placeWidget(settings("GPS_LOC", null,
                PrefsWidgetSettings.buildPlaceOnMapInfo("Mapville", "Mapland", 51.05, 3.72), 0));
        sendUpdate(id);
        WeatherForecastForLoc stored = awaitForecast(id);
        assertEquals("Mapville", stored.getPlaceName());
        assertEquals("Mapland", stored.getCountry());
        // Detail level 0 gives 48 rows of one hour each.
        assertEquals(48, stored.getData().size());
        // The assertion below expects the first row to start at the next whole hour: with now at
        // 10:20, now / HOUR truncates to 10 and the start is 11:00.
        assertEquals(HOUR, stored.getData().get(0).getTimeEnd() - stored.getData().get(0).getTimeStart());
        // the time zone lookup shifted the times by the point's offset (+0 h at 3.72 E, +1 h at 10 E)
        assertEquals(((System.currentTimeMillis() / HOUR) + 1) * HOUR, stored.getData().get(0).getTimeStart());
    }

    @Test
    public void currentLocationWidgetUsesTheDeviceFixAndTheGeocodedName() throws Exception {
        Host.installPlayServices();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-33.9);
        fix.setLongitude(18.4);
        fix.setTime(System.currentTimeMillis());
        // The fix at −33.9, 18.4 and the address at −33.92, 18.42 differ by 0.02 degrees, well
        // inside the geocoder's one-degree window, so the widget's name must come from that
        // address.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Address address = new Address(Locale.ENGLISH);
        address.setLatitude(-33.92);
        address.setLongitude(18.42);
        address.setLocality("Cape Town");
        address.setCountryName("South Africa");
        HostGeocoder.add(address);

        // These settings carry no URL and no map point; the place comes only from the device fix.
        int id = placeWidget(settings("GPS_CURRENT", null, null, 1));
        sendUpdate(id);
        WeatherForecastForLoc stored = awaitForecast(id);
        assertEquals("Cape Town", stored.getPlaceName());
        assertEquals("South Africa", stored.getCountry());
        assertEquals(16, stored.getData().size());
    }

    @Test
    public void currentLocationWithoutPermissionShowsAnImageThatOpensTheGrantScreen() {
        Host.installPlayServices();
        // No permission is granted here, so both widgets must show the no_loc_perm text.
        int id = placeWidget(settings("GPS_CURRENT", null, null, 1));
        int other = placeWidget(settings("GPS_CURRENT", null, null, 1));
        sendUpdate(id);
        Host.waitFor(() -> showsText(id, R.string.no_loc_perm));
        // a second widget with the same error keeps the first one's tap working
        sendUpdate(other);
        Host.waitFor(() -> showsText(other, R.string.no_loc_perm));
        // Tapping the first widget after the second was drawn must still start
        // GrantPermissionActivity with the first widget's id.
        Host.widgetView(id).findViewById(R.id.widgetRefreshingImgView).performClick();
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(GrantPermissionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra(GrantPermissionActivity.KEY_WIDGET_ID, 0));
    }

    @Test
    public void widgetButtonsOpenTheLinkTheSettingsAndForceARefresh() throws Exception {
        int id = placeWidget(settings("DATA_LOC", OSLO, null, 1));
        sendUpdate(id);
        awaitForecast(id);
        RemoteViews row = Host.row(id);

        // Each click sends ITEM_CLICKED with the row's fill-in extras, as a launcher would.
        click(row, R.id.imgBtnToYR);
        Intent browse = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://www.yr.no/place/Norway/Oslo/Oslo/hour_by_hour.html", browse.getDataString());

        click(row, R.id.imgBtnSettings);
        Intent settings = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ConfigActivityV2.class.getName(), settings.getComponent().getClassName());
        assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // Backdating the retrieval by two hours puts it outside the hour, so the refresh button
        // must fetch again and move the stamp back within the hour.
        forecasts.edit().putLong("millisDataRetrieved" + id, System.currentTimeMillis() - 2 * HOUR).commit();
        click(row, R.id.imgBtnRefresh);
        Host.waitFor(() -> System.currentTimeMillis() - forecasts.getLong("millisDataRetrieved" + id, 0) < HOUR);

        // a map point's link goes to the site root
        locs.edit().putString(Integer.toString(id), settings("GPS_LOC", OSLO,
                PrefsWidgetSettings.buildPlaceOnMapInfo("a", "b", 1, 1), 1)).commit();
        // The row still holds the old fill-in intent, yet the link must follow the settings now
        // stored, which are a map point, and so open the site root.
        click(row, R.id.imgBtnToYR);
        assertEquals("http://www.yr.no", shadowOf(Host.app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void forcedRefreshWithinTheHourRedrawsStoredDataWithAToast() throws Exception {
        // Detail level 0; the second update comes straight after the first, inside the hour since
        // retrieval.
        int id = placeWidget(settings("DATA_LOC", OSLO, null, 0));
        sendUpdate(id);
        awaitForecast(id);
        String storedBefore = forecasts.getString(Integer.toString(id), null);
        long retrievedBefore = forecasts.getLong("millisDataRetrieved" + id, 0);

        sendUpdate(id);
        // The poll waits for the list to return and the not-allowed toast to show. The stored
        // forecast and its time must stay the same, so nothing was fetched.
        Host.waitFor(() -> Host.widgetView(id).findViewById(R.id.listView1) != null
                && app.getString(R.string.data_refresh_not_allowed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(storedBefore, forecasts.getString(Integer.toString(id), null));
        assertEquals(retrievedBefore, forecasts.getLong("millisDataRetrieved" + id, 0));
    }

    @Test
    public void tooManyRequestsAndFailedFetchesDrawStoredDataWithTheirBanners() throws Exception {
        // A map point at 12.5, 45.5.
        int id = placeWidget(settings("GPS_LOC", null, PrefsWidgetSettings.buildPlaceOnMapInfo("P", "C", 12.5, 45.5), 1));
        sendUpdate(id);
        WeatherForecastForLoc stored = awaitForecast(id);
        // A first successful fetch must leave no tooManyRequests key.
        assertFalse(forecasts.contains("tooManyRequests" + id));

        // asked again at once, the coordinate forecast answers 429
        forecasts.edit().putLong("millisDataRetrieved" + id, 0).commit();
        // With the retrieval time reset to 0 the widget fetches again. The 429 answer must set
        // tooManyRequests and redraw the stored forecast, matching the generator's mode 13 image.
        sendUpdate(id);
        Host.waitFor(() -> forecasts.contains("tooManyRequests" + id) && Host.widgetView(id).findViewById(R.id.listView1) != null);
        assertTrue(rowImage(id).sameAs(expectedRow(id, stored, 13)));

        // a list place whose URL gives no forecast: the stored data comes back as old data
        forecasts.edit().remove("tooManyRequests" + id).commit();
        // With the tooManyRequests mark cleared, a list place whose URL gives no forecast must
        // leave the stored data in place.
        locs.edit().putString(Integer.toString(id), settings("DATA_LOC",
                "https://www.yr.no/place/Nowhere/Nowhere/Nowhere/forecast_hour_by_hour.xml", null, 1)).commit();
        sendUpdate(id);
        // The widget flags the drawing through the list intent's KEY_SHOWING_OLD_DATA extra, which
        // the test polls for.
        Host.waitFor(() -> Host.listServiceIntent(id) != null && Host.listServiceIntent(id).getBooleanExtra(WidgetListService.KEY_SHOWING_OLD_DATA, false));
        Bitmap oldData = rowImage(id);
        // The drawing must equal the generator's mode 12 image of the stored forecast and differ
        // from its mode 11 image.
        assertTrue(oldData.sameAs(expectedRow(id, stored, 12)));
        assertFalse(oldData.sameAs(expectedRow(id, stored, 11)));
    }

    @Test
    public void unconfiguredAndMisconfiguredWidgetsShowTheirTextAndRetryOnTap() throws Exception {
        // A widget without settings shows not_configured_2. A second such widget is placed too,
        // and a tap on the first must still broadcast a refresh for the first id.
        int id = widgets.createWidget(WeatherWidget.class, R.layout.widget_layout_refreshing);
        Host.waitFor(() -> showsText(id, R.string.not_configured_2));
        int other = widgets.createWidget(WeatherWidget.class, R.layout.widget_layout_refreshing);
        Host.waitFor(() -> showsText(other, R.string.not_configured_2));
        Host.widgetView(id).findViewById(R.id.widgetRefreshingImgView).performClick();
        Intent retry = shadowOf(Host.app()).getBroadcastIntents().get(0);
        assertEquals(WeatherWidget.TRIGGER_REFRESH, retry.getAction());
        assertEquals(id, retry.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // a list place without a URL is a configuration error, and a later refresh still runs
        locs.edit().putString(Integer.toString(id), settings("DATA_LOC", null, null, 1)).commit();
        // A DATA_LOC setting without a URL must give config_err; rewriting the settings and
        // updating again must then fetch normally.
        sendUpdate(id);
        Host.waitFor(() -> showsText(id, R.string.config_err));
        locs.edit().putString(Integer.toString(id), settings("DATA_LOC", OSLO, null, 1)).commit();
        sendUpdate(id);
        assertEquals("Oslo", awaitForecast(id).getPlaceName());
    }

    @Test
    public void removalResizeAndRefreshOfAllWidgets() throws Exception {
        int first = placeWidget(settings("DATA_LOC", OSLO, null, 1));
        // The percent-encoded URL must yield the decoded place name Malmö.
        int second = placeWidget(settings("DATA_LOC", "https://www.yr.no/place/Sweden/Sk%C3%A5ne/Malm%C3%B6/forecast_hour_by_hour.xml", null, 1));
        // A TRIGGER_REFRESH with no widget id and a forced reload must refresh every placed
        // widget.
        app.sendBroadcast(new Intent(WeatherWidget.TRIGGER_REFRESH).setClass(app, WeatherWidget.class)
                .putExtra(WeatherWidget.KEY_FORCE_RELOAD, true));
        assertEquals("Oslo", awaitForecast(first).getPlaceName());
        assertEquals("Malmö", awaitForecast(second).getPlaceName());

        long retrieved = forecasts.getLong("millisDataRetrieved" + first, 0);
        // unique_key on the list intent changes on each redraw, so a new value shows that the
        // resize redrew the list.
        long drawn = Host.listServiceIntent(first).getLongExtra("unique_key", 0);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(first, options);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, WeatherWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        Host.waitFor(() -> Host.listServiceIntent(first) != null
                && Host.listServiceIntent(first).getLongExtra("unique_key", 0) != drawn);
        // 300 dp in pixels: at density 1.5 this is 450; the cast drops any fraction.
        int width = (int) (300 * app.getResources().getDisplayMetrics().density);
        assertEquals(width, rowImage(first).getWidth());
        // The resize must redraw from stored data without a new fetch, so the retrieval time is
        // unchanged.
        assertEquals(retrieved, forecasts.getLong("millisDataRetrieved" + first, 0));

        // A tooManyRequests mark is set so deletion can be seen to remove it as well.
        forecasts.edit().putLong("tooManyRequests" + first, 1).commit();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, WeatherWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
        Host.waitFor(() -> !locs.contains(Integer.toString(first)));
        // The empty prefix makes the first key the widget id itself, which holds the stored
        // forecast.
        for (String key : new String[]{"", "tooManyRequests", "millisDataRetrieved"})
            assertFalse(forecasts.contains(key + first));
        // The second widget's settings and forecast must survive the first one's deletion.
        assertTrue(locs.contains(Integer.toString(second)));
        assertTrue(forecasts.contains(Integer.toString(second)));
    }

    // ---- the host's and the configuration screen's part ----

    private static String settings(String type, String url, android.util.Pair<android.util.Pair<String, String>,
            android.util.Pair<Double, Double>> mapPoint, int detailLevel) {
        // Only type, URL, map point and detail level vary between tests; every other argument is
        // the same in all of them.
        return PrefsWidgetSettings.createSettingString(type, url, null, null, mapPoint,
                PrefsWidgetSettings.defaultBackgroundColor, 50, 255, PrefsWidgetSettings.defaultTextColor, 255,
                PrefsWidgetSettings.defaultPrecipitationColor, 255, 50, 7, "CELSIUS", detailLevel, "MPS", true);
    }

    /** Places a widget, waits for its not-configured image, then stores its settings. */
    private int placeWidget(String settings) {
        // Settings are stored only after the not-configured image appears, so the widget's first
        // update has finished before the test's own update.
        int id = widgets.createWidget(WeatherWidget.class, R.layout.widget_layout_refreshing);
        Host.waitFor(() -> showsText(id, R.string.not_configured_2));
        locs.edit().putString(Integer.toString(id), settings).commit();
        return id;
    }

    private void sendUpdate(int id) {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WeatherWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // Idling the main looper delivers the broadcast before the caller continues.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private WeatherForecastForLoc awaitForecast(int id) throws Exception {
        // Both conditions are needed, since the forecast may be stored before the widget swaps in
        // its list.
        Host.waitFor(() -> forecasts.contains(Integer.toString(id)) && Host.widgetView(id).findViewById(R.id.listView1) != null);
        return (WeatherForecastForLoc) ObjSerialization.fromString(forecasts.getString(Integer.toString(id), null));
    }

    /** Whether the widget shows the generator's image for the text. */
    private boolean showsText(int id, int stringId) {
        // The expected bitmap is built from the widget's stored settings and current width, so it
        // matches only if the widget drew the same text at that size.
        return new WidgetsImageGenerator(app, locs.getString(Integer.toString(id), null), WeatherWidget.getWidgetsWidth(app, id))
                .generateImageWithText(stringId, id).sameAs(Host.image(Host.widgetView(id), R.id.widgetRefreshingImgView));
    }

    private Bitmap rowImage(int id) {
        // Draws the factory's first row into a frame and takes the bitmap of its image view.
        return Host.image(Host.drawRow(id), R.id.imageView0);
    }

    private Bitmap expectedRow(int id, WeatherForecastForLoc forecast, int mode) {
        // generate draws the whole forecast for a mode, and breakDownToHeight splits it at height
        // 2000. The row is compared with the first piece.
        return WidgetsImageGenerator.breakDownToHeight(new WidgetsImageGenerator(app, locs.getString(Integer.toString(id), null),
                WeatherWidget.getWidgetsWidth(app, id)).generate(forecast, mode), 2000)[0];
    }

    /** What the launcher sends for a tap on a row button: the template filled in. */
    private void click(RemoteViews row, int buttonId) {
        // The row's fill-in extras are copied onto an explicit ITEM_CLICKED broadcast.
        app.sendBroadcast(new Intent(WeatherWidget.ITEM_CLICKED).setClass(app, WeatherWidget.class)
                .putExtras(Host.fillInIntent(row, buttonId)));
        // Idling delivers the broadcast, so a started activity can be read straight after.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
