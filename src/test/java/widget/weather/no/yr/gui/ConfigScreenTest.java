/*
 * Opens ConfigActivityV2 for one widget id under Robolectric and drives it the way a user would:
 * through radio groups, list rows, seek bars, the colour picker dialog and the finish menu item.
 * After finishing, it reads the saved settings string back from the "locs" preferences through
 * PrefsWidgetSettings. Each widget's settings are stored under its id as a string, and the
 * "forecasts" file holds a cached forecast under the same key. The tests check when finishing
 * clears that cache and when it keeps it. Every open() builds a new activity, so a second open
 * within one test sees what the first finish saved.
 */
package widget.weather.no.yr.gui;

import android.app.Activity;
import android.app.DialogFragment;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import widget.weather.no.yr.Host;
import widget.weather.no.yr.R;
import widget.weather.no.yr.data.PrefsWidgetSettings;
import widget.weather.no.yr.gui.ConfigActivityV2.CONFIG_OPTIONS;
import widget.weather.no.yr.gui.custom.ColorPickingView;
import widget.weather.no.yr.gui.dialog.ColorPickerDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The configuration screen as the home screen opens it for a widget. */
@RunWith(RobolectricTestRunner.class)
public class ConfigScreenTest {

    /**
     * The widget id handed to the screen. Its decimal string is the key in both preference files.
     */
    private static final int WIDGET = 9;
    private SharedPreferences locs;
    /**
     * A forecast cached under the widget's key. A location change must clear it, while a change of
     * look alone must keep it.
     */
    private SharedPreferences forecasts;
    private ConfigActivityV2 activity;

    @Before
    public void setUp() {
        Host.installPlayServices();
        locs = Host.app().getSharedPreferences("locs", Context.MODE_PRIVATE);
        forecasts = Host.app().getSharedPreferences("forecasts", Context.MODE_PRIVATE);
    }

    @Test
    public void configureAListPlaceThenChangeOnlyItsLook() {
        open();
        // Until a location type is chosen, neither location row is in the list.
        assertFalse(has(CONFIG_OPTIONS.LOCATION) || has(CONFIG_OPTIONS.MAP_LOCATION));
        // Type index 0 is a listed place, 1 is a point on the map and 2 is the current location.
        // The saved values DATA_LOC, GPS_LOC and GPS_CURRENT bear this out.
        chooseLocationType(0);
        assertTrue(has(CONFIG_OPTIONS.LOCATION));

        // A row click must start LocationPickingActivity for a result. The test then delivers that
        // result itself, with the url, city and country extras.
        list().performItemClick(null, position(CONFIG_OPTIONS.LOCATION), 0);
        ShadowActivity.IntentForResult picking = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LocationPickingActivity.class.getName(), picking.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(picking.intent, Activity.RESULT_OK, new Intent()
                .putExtra("url_key", "https://www.yr.no/place/Norway/Oslo/Oslo/forecast")
                .putExtra("city_key", "Oslo").putExtra("country_key", "Norway"));
        assertEquals("Oslo, Norway", ((TextView) row(CONFIG_OPTIONS.LOCATION).findViewById(R.id.tv_main)).getText().toString());

        // A forecast is planted in the cache first, to show that saving a new location drops it.
        forecasts.edit().putString(Integer.toString(WIDGET), "old forecast").commit();
        finish();
        String saved = locs.getString(Integer.toString(WIDGET), null);
        assertEquals("DATA_LOC", PrefsWidgetSettings.getLocTypeSelection(saved));
        // The URL was returned without an extension, and it is saved ending in
        // forecast_hour_by_hour.xml.
        assertEquals("https://www.yr.no/place/Norway/Oslo/Oslo/forecast_hour_by_hour.xml", PrefsWidgetSettings.getURL(saved));
        assertEquals("Oslo", PrefsWidgetSettings.getLocationName(saved));
        // Finishing returns RESULT_OK together with the widget id, which is how an app widget
        // configuration activity reports success.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(WIDGET, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The newest broadcast must be a forced refresh aimed at WeatherWidget for this widget id.
        Intent refresh = lastBroadcast();
        assertEquals(WeatherWidget.class.getName(), refresh.getComponent().getClassName());
        assertEquals(WeatherWidget.TRIGGER_REFRESH, refresh.getAction());
        assertEquals(WIDGET, refresh.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(refresh.getBooleanExtra(WeatherWidget.KEY_FORCE_RELOAD, false));
        assertFalse(forecasts.contains(Integer.toString(WIDGET)));

        // reopened, it shows the saved choice; a change of look alone keeps the forecast
        forecasts.edit().putString(Integer.toString(WIDGET), "kept forecast").commit();
        open();
        assertTrue(((android.widget.RadioButton) radios(CONFIG_OPTIONS.LOC_TYPE_SELECTION).getChildAt(0)).isChecked());
        RadioGroup units = radios(CONFIG_OPTIONS.TEMPERATURE_TYPE);
        // Child 1 of the temperature group is Fahrenheit, as the saved value confirms.
        units.check(units.getChildAt(1).getId());
        finish();
        saved = locs.getString(Integer.toString(WIDGET), null);
        assertEquals("FAHRENHEIT", PrefsWidgetSettings.getTemperatureType(saved));
        assertEquals("Oslo", PrefsWidgetSettings.getLocationName(saved));
        // The default here is true, so this assertion passes only if the extra is present and set
        // to false.
        assertFalse(lastBroadcast().getBooleanExtra(WeatherWidget.KEY_FORCE_RELOAD, true));
        assertEquals("kept forecast", forecasts.getString(Integer.toString(WIDGET), null));
    }

    @Test
    public void configureAMapPointOrTheCurrentLocation() {
        open();
        chooseLocationType(1);
        assertTrue(has(CONFIG_OPTIONS.MAP_LOCATION) && !has(CONFIG_OPTIONS.LOCATION));
        finish();
        // Finishing with the map type but no point chosen shows a toast and leaves the activity
        // open without saving.
        assertEquals(activity.getString(R.string.place_on_map_not_selected), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        list().performItemClick(null, position(CONFIG_OPTIONS.MAP_LOCATION), 0);
        ShadowActivity.IntentForResult map = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectPointOnMapActivity.class.getName(), map.intent.getComponent().getClassName());
        // No point has been chosen yet, so the map screen gets no starting latitude. After a point
        // is chosen, the next click passes 45.5.
        assertFalse(map.intent.hasExtra(SelectPointOnMapActivity.LATITUDE_KEY));
        shadowOf(activity).receiveResult(map.intent, Activity.RESULT_OK, new Intent()
                .putExtra("latitude_key", 45.5).putExtra("longitude_key", 9.2)
                .putExtra("place_key", "Milano").putExtra("country_key", "Italy"));
        assertEquals("Milano, Italy", ((TextView) row(CONFIG_OPTIONS.MAP_LOCATION).findViewById(R.id.tv_main)).getText().toString());
        list().performItemClick(null, position(CONFIG_OPTIONS.MAP_LOCATION), 0);
        assertEquals(45.5, shadowOf(activity).getNextStartedActivityForResult().intent
                .getDoubleExtra(SelectPointOnMapActivity.LATITUDE_KEY, 0), 0);
        finish();
        String saved = locs.getString(Integer.toString(WIDGET), null);
        assertEquals("GPS_LOC", PrefsWidgetSettings.getLocTypeSelection(saved));
        // getPlaceOnMapInfo returns a pair of pairs. first.first is the place name, and
        // second.second is the longitude, 9.2.
        assertEquals("Milano", PrefsWidgetSettings.getPlaceOnMapInfo(saved).first.first);
        assertEquals(9.2, PrefsWidgetSettings.getPlaceOnMapInfo(saved).second.second, 0);

        open();
        chooseLocationType(2);
        // The current-location type needs neither location row.
        assertFalse(has(CONFIG_OPTIONS.MAP_LOCATION) || has(CONFIG_OPTIONS.LOCATION));
        finish();
        assertEquals("GPS_CURRENT", PrefsWidgetSettings.getLocTypeSelection(locs.getString(Integer.toString(WIDGET), null)));
        // Switching the location type forces a reload.
        assertTrue(lastBroadcast().getBooleanExtra(WeatherWidget.KEY_FORCE_RELOAD, false));
    }

    @Test
    public void appearanceUnitsAndSampleImage() {
        open();
        // Kept so the test can later detect that a colour change redraws the sample.
        Bitmap sampleBefore = sampleImage();
        assertNotNull(sampleBefore);

        // a sample tile copies its look and nothing else
        RadioGroup wind = radios(CONFIG_OPTIONS.WIND_SPEED_TYPE);
        // Wind child 1 (KMPH) and detail child 0 are set before the tile click, and the saved
        // values show the tile leaves them unchanged.
        wind.check(wind.getChildAt(1).getId());
        RadioGroup detail = radios(CONFIG_OPTIONS.DETAIL_LEVEL);
        detail.check(detail.getChildAt(0).getId());
        ViewGroup tiles = row(CONFIG_OPTIONS.SAMPLES).findViewById(R.id.inner_ll);
        // Seven tiles are shown. Tile 3 corresponds to ConfigActivityV2.colorSamples[3], whose
        // contrast, text colour and precipitation settings are compared after finishing.
        assertEquals(7, tiles.getChildCount());
        tiles.getChildAt(3).performClick();

        // each seek bar stores its value when a drag ends
        seek(CONFIG_OPTIONS.BG_ALPHA, 200);
        seek(CONFIG_OPTIONS.TEXT_ALPHA, 180);
        seek(CONFIG_OPTIONS.CORNER_ROUNDNESS, 25);
        RadioGroup link = radios(CONFIG_OPTIONS.LINK_TO_YR_NO);
        // Child 1 turns the link off.
        link.check(link.getChildAt(1).getId());

        // the background colour through the picker: hue by the ring, then saturation and value
        int picked = pick(CONFIG_OPTIONS.BG_COLOR, true);
        float[] hsv = new float[3];
        Color.colorToHSV(picked, hsv);
        // The expected values match the touches pick makes: hue within 3 degrees of 180,
        // saturation about 0.5 and value about 1.
        assertEquals(180, hsv[0], 3);
        assertEquals(0.5, hsv[1], 0.05);
        assertEquals(1, hsv[2], 0.02);
        Bitmap circle = ((BitmapDrawable) ((ImageView) row(CONFIG_OPTIONS.BG_COLOR).findViewById(R.id.iv_color))
                .getDrawable()).getBitmap();
        // The centre pixel of the row's swatch must equal the picked colour.
        assertEquals(picked, circle.getPixel(circle.getWidth() / 2, circle.getHeight() / 2));
        // Waits until the sample image has been redrawn and differs from the first one.
        Host.waitFor(() -> sampleImage() != null && !sampleImage().sameAs(sampleBefore));
        // The text colour pick is cancelled, so the saved text colour must remain the tile's.
        pick(CONFIG_OPTIONS.TEXT_COLOR, false);

        finish();
        String saved = locs.getString(Integer.toString(WIDGET), null);
        String sample = ConfigActivityV2.colorSamples[3];
        // The background colour comes from the later pick and overrides the tile's background
        // colour; the other look values still come from the tile.
        assertEquals(picked, PrefsWidgetSettings.getBackgroundColor(saved));
        assertEquals(PrefsWidgetSettings.getBackgroundContrast(sample), PrefsWidgetSettings.getBackgroundContrast(saved));
        assertEquals(200, PrefsWidgetSettings.getBackgroundAlpha(saved));
        assertEquals((int) PrefsWidgetSettings.getTextColor(sample), (int) PrefsWidgetSettings.getTextColor(saved));
        assertEquals(180, PrefsWidgetSettings.getTextAlpha(saved));
        assertEquals((int) PrefsWidgetSettings.getPrecipitationColor(sample), (int) PrefsWidgetSettings.getPrecipitationColor(saved));
        assertEquals(PrefsWidgetSettings.getPrecipitationBackgroundAlpha(sample), PrefsWidgetSettings.getPrecipitationBackgroundAlpha(saved));
        assertEquals(25, PrefsWidgetSettings.getCornerRoundness(saved));
        assertEquals("KMPH", PrefsWidgetSettings.getWindSpeedUnits(saved));
        assertEquals(0, PrefsWidgetSettings.getDataDetailLevel(saved));
        assertEquals("CELSIUS", PrefsWidgetSettings.getTemperatureType(saved));
        assertFalse(PrefsWidgetSettings.getLinkToYR(saved));
        // No location type was chosen in this test, yet GPS_CURRENT is saved.
        assertEquals("GPS_CURRENT", PrefsWidgetSettings.getLocTypeSelection(saved));
    }

    @Test
    public void sampleTilesWrapWithinTheRowWidth() {
        open();
        ViewGroup tiles = row(CONFIG_OPTIONS.SAMPLES).findViewById(R.id.inner_ll);
        // The 50 dp tiles and 15 dp gaps are converted to pixels by the display density and
        // truncated to int.
        int tile = (int) (50 * activity.getResources().getDisplayMetrics().density);
        int gap = (int) (15 * activity.getResources().getDisplayMetrics().density);
        // This width fits four tiles, three gaps and half a tile, which is too narrow for a fifth
        // tile. So the seven tiles wrap into rows of 4 and 3.
        int width = 4 * tile + 3 * gap + tile / 2;
        tiles.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        tiles.layout(0, 0, width, tiles.getMeasuredHeight());
        // Two rows, each one tile tall, with no vertical gap between them.
        assertEquals(2 * tile, tiles.getMeasuredHeight());
        for (int i = 0; i < 7; i++) {
            View child = tiles.getChildAt(i);
            // Worked case: tile 5 sits in column 1 of row 1, so its left is tile + gap and its top
            // is tile.
            assertEquals((i % 4) * (tile + gap), child.getLeft());
            assertEquals((i / 4) * tile, child.getTop());
        }
    }

    // ---- driving the screen ----

    private void open() {
        Intent intent = new Intent(Host.app(), ConfigActivityV2.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET);
        // setup() takes the activity through create, start and resume until it is visible. Waiting
        // for the first sample image means later checks see a screen that has been drawn.
        activity = Robolectric.buildActivity(ConfigActivityV2.class, intent).setup().get();
        Host.waitFor(() -> sampleImage() != null);
    }

    private void finish() {
        // Finishing goes through the menu item. This either saves, or shows a toast and stays
        // open.
        shadowOf(activity).clickMenuItem(R.id.action_finish);
    }

    private ListView list() {
        return activity.findViewById(R.id.config_lv);
    }

    private boolean has(CONFIG_OPTIONS option) {
        // configOptions holds the rows currently shown, and it changes with the location type.
        return Arrays.asList(activity.configOptions).contains(option);
    }

    private int position(CONFIG_OPTIONS option) {
        return Arrays.asList(activity.configOptions).indexOf(option);
    }

    private View row(CONFIG_OPTIONS option) {
        // Builds a new row view from the adapter with no view to recycle, so each call reflects
        // the current settings.
        return activity.adapter.getView(position(option), null, list());
    }

    private RadioGroup radios(CONFIG_OPTIONS option) {
        return row(option).findViewById(R.id.li_radio_group);
    }

    private void chooseLocationType(int index) {
        RadioGroup types = radios(CONFIG_OPTIONS.LOC_TYPE_SELECTION);
        types.check(types.getChildAt(index).getId());
    }

    private void seek(CONFIG_OPTIONS option, int value) {
        SeekBar bar = row(option).findViewById(R.id.sb_alpha);
        bar.setProgress(value);
        // Setting the progress alone does not store the value. The value is stored when tracking
        // stops, so the listener's stop callback is called directly.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private Bitmap sampleImage() {
        ImageView image = row(CONFIG_OPTIONS.IMAGE).findViewById(R.id.sampleImage);
        // Null until a bitmap has been drawn into the sample view.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    private Intent lastBroadcast() {
        java.util.List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        // The newest broadcast the app sent. The call fails if nothing was sent.
        return sent.get(sent.size() - 1);
    }

    /** Opens the colour row's picker, touches hue 180, saturation half, value full; OK or Cancel. */
    private int pick(CONFIG_OPTIONS option, boolean ok) {
        list().performItemClick(null, position(option), 0);
        // The picker is shown as a fragment found by ColorPickerDialog.TAG, so the test waits for
        // it to be added.
        Host.waitFor(() -> activity.getFragmentManager().findFragmentByTag(ColorPickerDialog.TAG) != null);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(ColorPickerDialog.TAG);
        ColorPickingView picker = (ColorPickingView) ((LinearLayout) dialog.getView().findViewById(R.id.dialog_content_ll)).getChildAt(0);
        Host.waitFor(() -> picker.getWidth() > 0);
        // Worked case: for a 800x300 view, radius = min(200, 150) = 150. The hue touch then lands
        // at x = 200 - 75 = 125, y = 150, and the test expects hue 180 there.
        float radius = Math.min(picker.getWidth() / 4f, picker.getHeight() / 2f);
        touch(picker, picker.getWidth() / 4f - radius / 2, picker.getHeight() - radius);
        // The slider bounds come from private fields. A touch at mid-slider gives saturation 0.5,
        // and a touch at the top gives full value.
        float top = ReflectionHelpers.getField(picker, "sliderTop"), bottom = ReflectionHelpers.getField(picker, "sliderBottom");
        touch(picker, ReflectionHelpers.<Float>getField(picker, "saturationXCenter"), (top + bottom) / 2);
        touch(picker, ReflectionHelpers.<Float>getField(picker, "valueXCenter"), top);
        // The colour is read before the button is pressed, so a cancelled pick still returns the
        // touched colour.
        int color = picker.getColor();
        dialog.getView().findViewById(ok ? R.id.dialog_ok : R.id.dialog_cancel).performClick();
        // Waits for the dialog to close so the next step sees the screen in its settled state.
        Host.waitFor(() -> activity.getFragmentManager().findFragmentByTag(ColorPickerDialog.TAG) == null);
        return color;
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
