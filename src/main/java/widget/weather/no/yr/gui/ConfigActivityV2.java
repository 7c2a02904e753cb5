/*
 * Runs the setup screen for one home-screen weather widget as a ListView whose rows come from one
 * of three option arrays, picked by the chosen location type. Each row edits a field of a retained
 * fragment. That fragment loads the widget's stored setting string on create, keeps every edited
 * value across activity recreation, and redraws a preview bitmap on an AsyncTask after most
 * changes. Row clicks open a location picker, a map picker or a colour dialog, whose results
 * return through onActivityResult and onPick. On finish the fragment checks the location, saves
 * the string, clears cached forecasts if the location changed, and broadcasts a refresh to the
 * widget.
 */
package widget.weather.no.yr.gui;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

import widget.weather.no.yr.Log;
import widget.weather.no.yr.R;
import widget.weather.no.yr.data.PrefsWidgetSettings;
import widget.weather.no.yr.data.TimedWeatherData;
import widget.weather.no.yr.data.WeatherConnection;
import widget.weather.no.yr.data.WeatherForecastForLoc;
import widget.weather.no.yr.gui.custom.FlowLayout;
import widget.weather.no.yr.gui.dialog.ColorPickerDialog;

/**
 * Hosts the option list and routes every result back into the retained fragment. It implements the
 * colour dialog callback, so onPick gets the picked colour together with the bundle that says
 * which of the three colours was being edited.
 */
public class ConfigActivityV2 extends AppCompatActivity implements ColorPickerDialog.ColorPickedHandler{
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the list picker and
     * the map picker apart by these two values.
     */
    private static final int PICK_LOCATION_REQUEST_CODE = 666;
    private static final int PICK_LOCATION_ON_MAP_REQUEST_CODE = 667;
    /**
     * Idents stored in the colour dialog's data bundle under COLOR_PICKER_IDENT_KEY and matched in
     * onPick. They only need to differ from each other, because they are never compared with the
     * request codes above.
     */
    private static final int BACKGROUND_COLOR = 666;
    private static final int TEXT_COLOR = 667;
    private static final int PRECIPITATION_COLOR = 668;

    /**
     * Bundle key under which each colour dialog carries its ident, so onPick knows which field the
     * picked colour belongs to.
     */
    private static final String COLOR_PICKER_IDENT_KEY = "color_picker_ident_key";

    /**
     * One value per kind of list row. getView builds a row for each value, and the click listener
     * reacts only to LOCATION, MAP_LOCATION and the three colour values.
     */
    public enum CONFIG_OPTIONS { LOC_TYPE_SELECTION, LOCATION, MAP_LOCATION, SAMPLES,
        BG_COLOR, BG_CONTRAST, BG_ALPHA, TEXT_COLOR, TEXT_ALPHA, PRECIPITATION_COLOR,
        PRECIPITATION_TEXT_ALPHA, PRECIPITATION_BG_ALPHA, CORNER_ROUNDNESS, TEMPERATURE_TYPE,
        DETAIL_LEVEL, WIND_SPEED_TYPE, LINK_TO_YR_NO, IMAGE };

    /**
     * Names of the SharedPreferences files. Setting strings are stored in the first and cached
     * forecasts in the second, both keyed by the widget id as a decimal string.
     */
    public static final String PREFS_WIDGET_SETTINGS = "locs";
    public static final String PREFS_FORECASTS = "forecasts";

    /**
     * Extra keys the list location picker fills in its result intent; onActivityResult reads all
     * three.
     */
    public static final String REQUEST_RESPONSE_URL = "url_key";
    public static final String REQUEST_RESPONSE_CITY = "city_key";
    public static final String REQUEST_RESPONSE_COUNTRY = "country_key";


    /**
     * Preset appearance setting strings shown as tappable swatches. The arguments follow the same
     * order as refreshSettingString: five location values, background colour, contrast, background
     * alpha, text colour, text alpha, precipitation colour, precipitation text alpha,
     * precipitation background alpha and corner roundness, then units and link. For the second
     * entry that gives contrast 50, background alpha 255, precipitation background alpha 80 and
     * corner roundness 7. applyColorSample reads only the appearance values. The array index is
     * the swatch's view tag and the index into colorSampleBackgrounds.
     */
    public static String[] colorSamples = {
            "",
            PrefsWidgetSettings.createSettingString(null, null, null, null, null, Color.rgb(30, 65, 79), 50, 255, Color.WHITE, 255, Color.rgb(116, 170, 195), 255, 80, 7, null, 0, null, false),
            PrefsWidgetSettings.createSettingString(null, null, null, null, null, Color.WHITE, 50, 255, Color.BLACK, 255, Color.rgb(33, 150, 200), 255, 80, 7, null, 0, null, false),
            PrefsWidgetSettings.createSettingString(null, null, null, null, null, Color.rgb(255, 0, 80), 100, 255, Color.WHITE, 255, Color.rgb(173, 106, 255), 255, 120, 12, null, 0, null, false),
            PrefsWidgetSettings.createSettingString(null, null, null, null, null, Color.rgb(145, 145, 145), 40, 225, Color.WHITE, 255, Color.rgb(87, 87, 87), 255, 200, 0, null, 0, null, false),
            PrefsWidgetSettings.createSettingString(null, null, null, null, null, Color.rgb(255, 146, 115), 70, 225, Color.rgb(82, 37, 37), 255, Color.rgb(124, 133, 163), 255, 150, 4, null, 0, null, false),
            PrefsWidgetSettings.createSettingString(null, null, null, null, null, Color.rgb(0, 131, 142), 50, 220, Color.rgb(0, 0, 0), 255, Color.rgb(192, 192, 192), 255, 150, 6, null, 0, null, false),
    };

    /**
     * Rows shown when the location comes from the list. Array order is the on-screen row order,
     * and LOCATION appears only here.
     */
    public static CONFIG_OPTIONS[] configOptionsDataLocation = {
            CONFIG_OPTIONS.LOC_TYPE_SELECTION,
            CONFIG_OPTIONS.LOCATION,
            CONFIG_OPTIONS.SAMPLES,
            CONFIG_OPTIONS.BG_COLOR,
            CONFIG_OPTIONS.BG_CONTRAST,
            CONFIG_OPTIONS.BG_ALPHA,
            CONFIG_OPTIONS.TEXT_COLOR,
            CONFIG_OPTIONS.TEXT_ALPHA,
            CONFIG_OPTIONS.PRECIPITATION_COLOR,
            CONFIG_OPTIONS.PRECIPITATION_TEXT_ALPHA,
            CONFIG_OPTIONS.PRECIPITATION_BG_ALPHA,
            CONFIG_OPTIONS.CORNER_ROUNDNESS,
            CONFIG_OPTIONS.TEMPERATURE_TYPE,
            CONFIG_OPTIONS.DETAIL_LEVEL,
            CONFIG_OPTIONS.WIND_SPEED_TYPE,
            CONFIG_OPTIONS.LINK_TO_YR_NO,
            CONFIG_OPTIONS.IMAGE
    };

    /**
     * Rows for a point chosen on the map: the same as the list variant, with MAP_LOCATION in place
     * of LOCATION.
     */
    public static CONFIG_OPTIONS[] configOptionsGpsLocation = {
            CONFIG_OPTIONS.LOC_TYPE_SELECTION,
            CONFIG_OPTIONS.MAP_LOCATION,
            CONFIG_OPTIONS.SAMPLES,
            CONFIG_OPTIONS.BG_COLOR,
            CONFIG_OPTIONS.BG_CONTRAST,
            CONFIG_OPTIONS.BG_ALPHA,
            CONFIG_OPTIONS.TEXT_COLOR,
            CONFIG_OPTIONS.TEXT_ALPHA,
            CONFIG_OPTIONS.PRECIPITATION_COLOR,
            CONFIG_OPTIONS.PRECIPITATION_TEXT_ALPHA,
            CONFIG_OPTIONS.PRECIPITATION_BG_ALPHA,
            CONFIG_OPTIONS.CORNER_ROUNDNESS,
            CONFIG_OPTIONS.TEMPERATURE_TYPE,
            CONFIG_OPTIONS.DETAIL_LEVEL,
            CONFIG_OPTIONS.WIND_SPEED_TYPE,
            CONFIG_OPTIONS.LINK_TO_YR_NO,
            CONFIG_OPTIONS.IMAGE
    };

    /**
     * Rows for the device's current location. It has no location row at all, because there is
     * nothing to pick.
     */
    public static CONFIG_OPTIONS[] configOptionsGpsCurrent = {
            CONFIG_OPTIONS.LOC_TYPE_SELECTION,
            CONFIG_OPTIONS.SAMPLES,
            CONFIG_OPTIONS.BG_COLOR,
            CONFIG_OPTIONS.BG_CONTRAST,
            CONFIG_OPTIONS.BG_ALPHA,
            CONFIG_OPTIONS.TEXT_COLOR,
            CONFIG_OPTIONS.TEXT_ALPHA,
            CONFIG_OPTIONS.PRECIPITATION_COLOR,
            CONFIG_OPTIONS.PRECIPITATION_TEXT_ALPHA,
            CONFIG_OPTIONS.PRECIPITATION_BG_ALPHA,
            CONFIG_OPTIONS.CORNER_ROUNDNESS,
            CONFIG_OPTIONS.TEMPERATURE_TYPE,
            CONFIG_OPTIONS.DETAIL_LEVEL,
            CONFIG_OPTIONS.WIND_SPEED_TYPE,
            CONFIG_OPTIONS.LINK_TO_YR_NO,
            CONFIG_OPTIONS.IMAGE
    };

    /**
     * The option array in use, assigned by initConfigOptions from the fragment's location type.
     * The adapter indexes it by list position, so it must be set before the adapter is attached.
     */
    public CONFIG_OPTIONS[] configOptions;

    private ListView lv;

    /**
     * Public because the retained fragment calls notifyDataSetChanged on it after preview redraws
     * and sample changes. It stays null until onCreate assigns it.
     */
    public ConfigLVAdapter adapter = null;

    // keeps track of the current settings across configuration changes
    private RetainedFragment retainedFragment;

    /**
     * Finds or creates the fragment first, because initConfigOptions reads the fragment's location
     * type and the adapter reads configOptions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        lv = (ListView) findViewById(R.id.config_lv);

        setupToolbar();

        // only create the fragment once
        FragmentManager fm =  getFragmentManager();
        retainedFragment = (RetainedFragment) fm.findFragmentByTag(RetainedFragment.TAG);
        if (retainedFragment == null) {
            // The widget id comes from the launching intent and defaults to 0 when absent. The
            // LOCATION row treats 0 as "no widget".
            retainedFragment = RetainedFragment.newInstance(getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
            fm.beginTransaction().add(retainedFragment, RetainedFragment.TAG).commit();
            // Runs the add transaction at once, so the fragment's onCreate has loaded the stored
            // settings before initConfigOptions reads locTypeSelection.
            fm.executePendingTransactions();
        }

        // Passes false because the adapter is not created yet, so there is nothing to notify.
        initConfigOptions(false);

        adapter = new ConfigLVAdapter();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new ConfigLVItemClickListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.config_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The finish action hands off to the fragment. The fragment may show a toast and stay open if
     * no location has been chosen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_finish) {
            retainedFragment.finishSetup();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Installs the layout's toolbar as the action bar with an empty title, so config_menu's items
     * appear on it.
     */
    private void setupToolbar() {
        // set up toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    /**
     * Serves one row per entry of the current configOptions array. getView inflates a new row for
     * every known option instead of reusing the recycled view, so each row's listeners and checked
     * state come fresh from the fragment fields.
     */
    public class ConfigLVAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return configOptions.length;
        }

        @Override
        public Object getItem(int i) {
            return configOptions[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, final ViewGroup parent) {
            View newView = null;

            // Each case builds its row from the fragment's current values and attaches listeners
            // that write straight back into the fragment.
            switch (configOptions[position]){
                // Three radio buttons for the location source: list, map point and current
                // location. Choosing one swaps the whole option array.
                case LOC_TYPE_SELECTION: {
                    newView = LayoutInflater.from(ConfigActivityV2.this).inflate(R.layout.li_config_radio, parent, false);
                    RadioGroup rg = (RadioGroup) newView.findViewById(R.id.li_radio_group);

                    final RadioButton dataLocation = new RadioButton(ConfigActivityV2.this);
                    dataLocation.setText(getResources().getString(R.string.place_from_list));
                    rg.addView(dataLocation);

                    final RadioButton gpsLocation = new RadioButton(ConfigActivityV2.this);
                    gpsLocation.setText(getResources().getString(R.string.point_on_map));
                    rg.addView(gpsLocation);
                    RadioGroup.LayoutParams params2 = (RadioGroup.LayoutParams) gpsLocation.getLayoutParams();
                    // A negative top margin of 7 dp pulls each later button up against the one
                    // above; at density 2 that is -14 px.
                    params2.setMargins(0, (int) (getResources().getDisplayMetrics().density * -7), 0, 0);

                    final RadioButton currentLocation = new RadioButton(ConfigActivityV2.this);
                    currentLocation.setText(getResources().getString(R.string.current_loc));
                    rg.addView(currentLocation);
                    RadioGroup.LayoutParams params3 = (RadioGroup.LayoutParams) currentLocation.getLayoutParams();
                    params3.setMargins(0, (int) (getResources().getDisplayMetrics().density * -7), 0, 0);

                    // The initial button is checked before the listener is attached, so this setup
                    // step does not fire the change handler.
                    switch(PrefsWidgetSettings.LocTypeSelection.valueOf(retainedFragment.locTypeSelection)){
                        case DATA_LOC:
                            dataLocation.setChecked(true);break;
                        case GPS_LOC:
                            gpsLocation.setChecked(true);break;
                        case GPS_CURRENT:
                            currentLocation.setChecked(true);
                    }

                    // Compares the checked id with each button's getId(), which works because
                    // RadioGroup gives ids to children added without one.
                    rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int i) {

                            if(dataLocation.getId() == i) {
                                retainedFragment.locTypeSelection = PrefsWidgetSettings.LocTypeSelection.DATA_LOC.name();
                            }
                            else if(gpsLocation.getId() == i){
                                retainedFragment.locTypeSelection = PrefsWidgetSettings.LocTypeSelection.GPS_LOC.name();
                            }
                            else{ // currentLocation.getId() == i
                                retainedFragment.locTypeSelection = PrefsWidgetSettings.LocTypeSelection.GPS_CURRENT.name();
                            }

                            // Rebuilding the option array and notifying the adapter makes the list
                            // show or hide the LOCATION and MAP_LOCATION rows for the new choice.
                            initConfigOptions(true);
                        }
                    });

                    // Without Google Play Services the map and current-location choices are
                    // disabled.
                    if(!retainedFragment.hasGooglePlayServices){
                        gpsLocation.setEnabled(false);
                        currentLocation.setEnabled(false);

                        // fall back to the list location if an unavailable option is checked
                        if(gpsLocation.isChecked() || currentLocation.isChecked()){
                            dataLocation.setChecked(true);
                            retainedFragment.locTypeSelection = PrefsWidgetSettings.LocTypeSelection.DATA_LOC.name();
                        }
                    }

                    // location options explanation
                    TextView explanation = (TextView)newView.findViewById(R.id.tv_explanation);
                    explanation.setText("pick which do you wish for your widget to show... both options" +
                            " 'current location' and 'place on a map' will be disabled if the device does not have " +
                            "Google Play Services installed");
                    break;
                }
                // Shows "-" when there is no widget id, "--" when the city or country is missing,
                // and "City, Country" otherwise.
                case LOCATION:
                    newView = LayoutInflater.from(ConfigActivityV2.this).inflate(R.layout.li_config_text, parent, false);
                    TextView tv = (TextView)newView.findViewById(R.id.tv_main);

                    TextView explanation = (TextView)newView.findViewById(R.id.tv_explanation);
                    explanation.setText(getResources().getString(R.string.config_loc_li_explanation));

                    if(retainedFragment.widgetId == 0){
                        tv.setText("-");
                        break;
                    }

                    // getLocationName returns null unless both the city and the country have been
                    // set by the list picker.
                    String locationName = retainedFragment.getLocationName();

                    if(locationName == null){
                        tv.setText("--");
                        break;
                    }

                    tv.setText(locationName);
                    break;
                // Shows the stored map place and country joined by a comma. The values come from
                // PrefsWidgetSettings defaults or from the map picker's result.
                case MAP_LOCATION:
                    newView = LayoutInflater.from(ConfigActivityV2.this).inflate(R.layout.li_config_text, parent, false);
                    ((TextView)newView.findViewById(R.id.tv_main)).setText(retainedFragment.placeOnMapPlace + ", " + retainedFragment.placeOnMapCountry);
                    TextView ig_explanation = (TextView)newView.findViewById(R.id.tv_explanation);
                    ig_explanation.setText(getResources().getString(R.string.select_point_on_map));
                    break;
                // The three colour rows draw a 25 dp circle in the current colour. The swatch is
                // rebuilt on every notifyDataSetChanged, so a colour picked in onPick shows up at
                // once.
                case BG_COLOR:
                    newView = LayoutInflater.from(ConfigActivityV2.this).inflate(R.layout.li_config_color, parent, false);
                    ((TextView)newView.findViewById(R.id.tv_main)).setText(getResources().getString(R.string.background_color));
                    ((ImageView)newView.findViewById(R.id.iv_color)).setImageBitmap(getImageCircle(25, retainedFragment.bgColor));
                    break;
                case TEXT_COLOR:
                    newView = LayoutInflater.from(ConfigActivityV2.this).inflate(R.layout.li_config_color, parent, false);
                    ((TextView)newView.findViewById(R.id.tv_main)).setText(getResources().getString(R.string.text_color));
                    ((ImageView)newView.findViewById(R.id.iv_color)).setImageBitmap(getImageCircle(25, retainedFragment.textColor));
                    break;
                case PRECIPITATION_COLOR:
                    newView = LayoutInflater.from(ConfigActivityV2.this).inflate(R.layout.li_config_color, parent, false);
                    ((TextView)newView.findViewById(R.id.tv_main)).setText(getResources().getString(R.string.precipitation_color));
                    ((ImageView)newView.findViewById(R.id.iv_color)).setImageBitmap(getImageCircle(25, retainedFragment.precipitationColor));
                    break;
                // Adds one swatch per preset setting string into a FlowLayout. Each swatch's tag
                // holds its index into colorSamples.
                case SAMPLES:
                    newView = LayoutInflater.from(ConfigActivityV2.this).inflate(R.layout.li_config_inner, parent, false);

                    FlowLayout ll = (FlowLayout) newView.findViewById(R.id.inner_ll);

                    TextView sample_explanation = (TextView) newView.findViewById(R.id.tv_explanation);
                    sample_explanation.setText(getString(R.string.widget_sample_setups_explanation));

                    View.OnClickListener sampleClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The tag set in the loop below comes back as an Integer and is
                            // unboxed to index the preset array.
                            int settingIdx = (int)view.getTag();
                            retainedFragment.applyColorSample(colorSamples[settingIdx]);
                        }
                    };

                    float density = getResources().getDisplayMetrics().density;
                    for(int imgIdx = 0; imgIdx < colorSamples.length; imgIdx++) {
                        StateListDrawable drawable = new StateListDrawable();
                        // The pair comes from the fragment's cache built in onResume: index 0 is
                        // the pressed image with the shadow, index 1 is the normal image.
                        Bitmap[] backgrounds = retainedFragment.getColorSampleBackground(imgIdx);

                        // The pressed state is added before the wildcard because StateListDrawable
                        // uses the first matching entry, and WILD_CARD matches every state.
                        drawable.addState(
                                new int[]{android.R.attr.state_pressed},
                                new BitmapDrawable( getResources(), backgrounds[0] )
                        );

                        drawable.addState(
                                StateSet.WILD_CARD,
                                new BitmapDrawable( getResources(), backgrounds[1] )
                        );

                        ImageView img = new ImageView(ConfigActivityV2.this);
                        img.setTag(imgIdx);

                        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // 15 dp of horizontal space between swatches; at density 2 that is 30 px.
                        params.horizontalSpacing = (int) (15 * density);

                        img.setLayoutParams(params);

                        img.setImageDrawable(drawable);
                        img.setOnClickListener(sampleClick);
                        ll.addView(img);
                    }
                    break;
                // The seek bar rows write their value only when the drag ends. Each commit
                // triggers one preview rebuild instead of one per progress step.
                case BG_ALPHA:
                    newView = LayoutInflater.from(ConfigActivityV2.this).inflate(R.layout.li_config_seek, parent, false);

                    TextView bg_alpha_expl = (TextView)newView.findViewById(R.id.tv_explanation);
                    SeekBar bgAlpha = (SeekBar)newView.findViewById(R.id.sb_alpha);
                    bgAlpha.setProgress(retainedFragment.bgOpacity);

                    bgAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {}

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // The fragment field is updated before the refresh, so the rebuilt
                            // setting string contains the new value.
                            retainedFragment.bgOpacity = seekBar.getProgress();
                            retainedFragment.sampleImageAsyncRefresh();
                        }
                    });

                    bg_alpha_expl.setText(getResources().getString(R.string.background_alpha_explanation));
                    break;
                // Contrast follows the same commit-on-release pattern as the alpha rows, with the
                // seek bar's maximum taken from the layout.
                case BG_CONTRAST:
                    newView = LayoutInflater.from(ConfigActivityV2.this).inflate(R.layout.li_config_seek, parent, false);

                    TextView bg_contrast_expl = (TextView)newView.findViewById(R.id.tv_explanation);
                    SeekBar bgContrast = (SeekBar)newView.findViewById(R.id.sb_alpha);
                    bgContrast.setProgress(retainedFragment.bgContrast);

                    bgContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {}

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            retainedFragment.bgContrast = seekBar.getProgress();
                            retainedFragment.sampleImageAsyncRefresh();
                        }
                    });

                    bg_contrast_expl.setText(getResources().getString(R.string.background_contrast_explanation));
                    break;
                // Text opacity is stored in the fragment and goes into the setting string on the
                // next refresh.
                case TEXT_ALPHA:
                    newView = LayoutInflater.from(ConfigActivityV2.this).inflate(R.layout.li_config_seek, parent, false);

                    TextView text_alpha_expl = (TextView)newView.findViewById(R.id.tv_explanation);
                    SeekBar textAlpha = (SeekBar)newView.findViewById(R.id.sb_alpha);
                    textAlpha.setProgress(retainedFragment.textOpacity);

                    textAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {}

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            retainedFragment.textOpacity = seekBar.getProgress();
                            retainedFragment.sampleImageAsyncRefresh();
                        }
                    });

                    text_alpha_expl.setText(getResources().getString(R.string.text_alpha_explanation));
                    break;
                // This value is also the alpha that getColorSampleImage uses for the precipitation
                // band of the preset swatches.
                case PRECIPITATION_TEXT_ALPHA:
                    newView = LayoutInflater.from(ConfigActivityV2.this).inflate(R.layout.li_config_seek, parent, false);

                    TextView prec_text_alpha_expl = (TextView) newView.findViewById(R.id.tv_explanation);
                    SeekBar precTextAlpha = (SeekBar) newView.findViewById(R.id.sb_alpha);
                    precTextAlpha.setProgress(retainedFragment.precipitationTextOpacity);

                    precTextAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {}

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            retainedFragment.precipitationTextOpacity = seekBar.getProgress();
                            retainedFragment.sampleImageAsyncRefresh();
                        }
                    });

                    prec_text_alpha_expl.setText(getResources().getString(R.string.precipitation_text_alpha_explanation));
                    break;
                // Opacity of the precipitation background, stored in its own field apart from the
                // precipitation text opacity.
                case PRECIPITATION_BG_ALPHA:
                    newView = LayoutInflater.from(ConfigActivityV2.this).inflate(R.layout.li_config_seek, parent, false);

                    TextView prec_alpha_expl = (TextView)newView.findViewById(R.id.tv_explanation);
                    SeekBar precAlpha = (SeekBar)newView.findViewById(R.id.sb_alpha);
                    precAlpha.setProgress(retainedFragment.precipitationOpacity);

                    precAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {}

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            retainedFragment.precipitationOpacity = seekBar.getProgress();
                            retainedFragment.sampleImageAsyncRefresh();
                        }
                    });

                    prec_alpha_expl.setText(getResources().getString(R.string.precipitation_alpha_explanation));
                    break;
                case CORNER_ROUNDNESS:
                    newView = LayoutInflater.from(ConfigActivityV2.this).inflate(R.layout.li_config_seek, parent, false);

                    TextView corner_expl = (TextView)newView.findViewById(R.id.tv_explanation);
                    SeekBar cornerSB = (SeekBar)newView.findViewById(R.id.sb_alpha);
                    // The maximum is set before the progress because setProgress clamps to the
                    // current maximum. A stored roundness of 25 would be cut short otherwise.
                    cornerSB.setMax(25);
                    cornerSB.setProgress(retainedFragment.cornerRoundness);

                    cornerSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {}

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            retainedFragment.cornerRoundness = seekBar.getProgress();
                            retainedFragment.sampleImageAsyncRefresh();
                        }
                    });

                    corner_expl.setText(getString(R.string.widget_corner_roundness_explanation));
                    break;
                // Any stored temperature type other than the CELSIUS name checks the Fahrenheit
                // button.
                case TEMPERATURE_TYPE:
                    newView = LayoutInflater.from(ConfigActivityV2.this).inflate(R.layout.li_config_radio, parent, false);
                    RadioGroup rg = (RadioGroup) newView.findViewById(R.id.li_radio_group);
                    final RadioButton cels = new RadioButton(ConfigActivityV2.this);
                    cels.setText(getResources().getString(R.string.temperature_type_celsius));
                    rg.addView(cels);
                    final RadioButton fahr = new RadioButton(ConfigActivityV2.this);
                    fahr.setText(getResources().getString(R.string.temperature_type_fahrenheit));
                    rg.addView(fahr);
                    RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) fahr.getLayoutParams();
                    params.setMargins(0,(int) (getResources().getDisplayMetrics().density * -7),0,0);

                    if(retainedFragment.temperatureType.equals(TimedWeatherData.TemperatureType.CELSIUS.name()))
                        cels.setChecked(true);
                    else
                        fahr.setChecked(true);

                    rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int i) {
                            if(cels.getId() == i)
                                retainedFragment.temperatureType = TimedWeatherData.TemperatureType.CELSIUS.name();
                            else
                                retainedFragment.temperatureType = TimedWeatherData.TemperatureType.FAHRENHEIT.name();
                            retainedFragment.sampleImageAsyncRefresh();
                        }
                    });

                    TextView temp_explanation = (TextView)newView.findViewById(R.id.tv_explanation);
                    temp_explanation.setText(getResources().getString(R.string.temperature_type_explanation));
                    break;
                // Unlike the other radio rows, the change handler only stores the level. It
                // reaches the setting string on the next refresh or in finishSetup.
                case DETAIL_LEVEL:
                    newView = LayoutInflater.from(ConfigActivityV2.this).inflate(R.layout.li_config_radio, parent, false);
                    RadioGroup detail_lv_rg = (RadioGroup) newView.findViewById(R.id.li_radio_group);
                    final RadioButton detailed = new RadioButton(ConfigActivityV2.this);
                    detailed.setText(getResources().getString(R.string.temperature_detail_level_detailed));
                    detail_lv_rg.addView(detailed);
                    final RadioButton chunked = new RadioButton(ConfigActivityV2.this);
                    chunked.setText(getResources().getString(R.string.temperature_detail_level_chunked));
                    detail_lv_rg.addView(chunked);
                    RadioGroup.LayoutParams paramstwo = (RadioGroup.LayoutParams) chunked.getLayoutParams();
                    paramstwo.setMargins(0,(int) (getResources().getDisplayMetrics().density * -7),0,0);

                    if(retainedFragment.temperatureDetailLevel == WeatherConnection.INFO_DETAILED)
                        detailed.setChecked(true);
                    else
                        chunked.setChecked(true);

                    detail_lv_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int i) {
                            if(detailed.getId() == i)
                                retainedFragment.temperatureDetailLevel = WeatherConnection.INFO_DETAILED;
                            else
                                retainedFragment.temperatureDetailLevel = WeatherConnection.INFO_CHUNKED;
                        }
                    });

                    TextView detail_lv_explanation = (TextView)newView.findViewById(R.id.tv_explanation);
                    detail_lv_explanation.setText(getResources().getString(R.string.temperature_detail_level_explanation));
                    break;
                // Three buttons for wind units. A stored value that is neither MPS nor KMPH checks
                // the MPH button.
                case WIND_SPEED_TYPE:
                    newView = LayoutInflater.from(ConfigActivityV2.this).inflate(R.layout.li_config_radio, parent, false);
                    RadioGroup windSpeedRG = (RadioGroup) newView.findViewById(R.id.li_radio_group);

                    final RadioButton mps = new RadioButton(ConfigActivityV2.this);
                    mps.setText(getResources().getString(R.string.wind_speed_mps));
                    windSpeedRG.addView(mps);

                    final RadioButton kmph = new RadioButton(ConfigActivityV2.this);
                    kmph.setText(getResources().getString(R.string.wind_speed_kmph));
                    windSpeedRG.addView(kmph);
                    RadioGroup.LayoutParams windTypesParams = (RadioGroup.LayoutParams) kmph.getLayoutParams();
                    windTypesParams.setMargins(0,(int) (getResources().getDisplayMetrics().density * -7),0,0);

                    final RadioButton mph = new RadioButton(ConfigActivityV2.this);
                    mph.setText(getResources().getString(R.string.wind_speed_mph));
                    windSpeedRG.addView(mph);
                    RadioGroup.LayoutParams windTypesParams2 = (RadioGroup.LayoutParams) mph.getLayoutParams();
                    windTypesParams2.setMargins(0,(int) (getResources().getDisplayMetrics().density * -7),0,0);

                    if(retainedFragment.windSpeedType.equals(PrefsWidgetSettings.WindSpeedType.MPS.name()))
                        mps.setChecked(true);
                    else if(retainedFragment.windSpeedType.equals(PrefsWidgetSettings.WindSpeedType.KMPH.name()))
                        kmph.setChecked(true);
                    else // MPH
                        mph.setChecked(true);

                    windSpeedRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int i) {
                            // The last branch catches the mph button and any other id, so the
                            // field always gets one of the three names.
                            if(i == mps.getId())
                                retainedFragment.windSpeedType = PrefsWidgetSettings.WindSpeedType.MPS.name();
                            else if(i == kmph.getId())
                                retainedFragment.windSpeedType = PrefsWidgetSettings.WindSpeedType.KMPH.name();
                            else
                                retainedFragment.windSpeedType = PrefsWidgetSettings.WindSpeedType.MPH.name();
                            retainedFragment.sampleImageAsyncRefresh();
                        }
                    });

                    TextView wind_speed_explanation = (TextView)newView.findViewById(R.id.tv_explanation);
                    wind_speed_explanation.setText(getResources().getString(R.string.wind_speed_explanation));
                    break;
                // The link flag also changes the preview's shape: generateSampleWidget adds an
                // extra strip when it is true.
                case LINK_TO_YR_NO:{
                    newView = LayoutInflater.from(ConfigActivityV2.this).inflate(R.layout.li_config_radio, parent, false);
                    RadioGroup yrLinkRG = (RadioGroup) newView.findViewById(R.id.li_radio_group);
                    final RadioButton yesToLink = new RadioButton(ConfigActivityV2.this);
                    yesToLink.setText(getResources().getString(R.string.link_to_yr_yes));
                    yrLinkRG.addView(yesToLink);
                    final RadioButton noToLink = new RadioButton(ConfigActivityV2.this);
                    noToLink.setText(getResources().getString(R.string.link_to_yr_no));
                    yrLinkRG.addView(noToLink);
                    RadioGroup.LayoutParams linkParams = (RadioGroup.LayoutParams) noToLink.getLayoutParams();
                    linkParams.setMargins(0, (int) (getResources().getDisplayMetrics().density * -7), 0, 0);

                    if (retainedFragment.linkToYR)
                        yesToLink.setChecked(true);
                    else
                        noToLink.setChecked(true);

                    yrLinkRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int i) {
                            if (i == yesToLink.getId())
                                retainedFragment.linkToYR = true;
                            else
                                retainedFragment.linkToYR = false;
                            retainedFragment.sampleImageAsyncRefresh();
                        }
                    });

                    TextView  link2YRexplanation = (TextView) newView.findViewById(R.id.tv_explanation);
                    link2YRexplanation.setText(getResources().getString(R.string.link_to_yr_explanation));
                    break;
                }
                // Shows a flat grey placeholder until the first background preview render stores
                // sampleImage. Its onPostExecute then notifies the adapter, which rebuilds this
                // row with the bitmap.
                case IMAGE:{
                    newView = LayoutInflater.from(ConfigActivityV2.this).inflate(R.layout.li_config_image, parent, false);
                    ImageView img = (ImageView) newView.findViewById(R.id.sampleImage);

                    if (retainedFragment.sampleImage == null) {
                        img.setImageDrawable(new ColorDrawable(Color.rgb(100, 100, 100)));
                    }
                    else {
                        img.setImageBitmap(retainedFragment.sampleImage);
                    }
                    break;
                }
                // Every current enum value has its own case, so this branch runs only for a value
                // added without a row builder.
                default:
                    newView = view;
                    break;
            }

            return newView;
        }
    }

    /**
     * Handles taps on whole rows. Only location and colour rows react; every other row handles its
     * input through its own controls.
     */
    public class ConfigLVItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (configOptions[position]){
                case LOCATION:
                    Intent locationPickingIntent = new Intent();
                    locationPickingIntent.setClass(ConfigActivityV2.this, LocationPickingActivity.class);
                    startActivityForResult(locationPickingIntent, PICK_LOCATION_REQUEST_CODE);
                    break;
                case MAP_LOCATION:
                    // data isn't passed on to activity if there are no selected lat & lng in this fragment!
                    Intent pickOnMapIntent = new Intent();
                    // A point at exactly 0,0 means "not chosen" here and in finishSetup, so the
                    // map picker then gets no starting coordinates.
                    if(retainedFragment.placeOnMapLat != 0 || retainedFragment.placeOnMapLng != 0) {
                        pickOnMapIntent.putExtra(SelectPointOnMapActivity.LATITUDE_KEY, retainedFragment.placeOnMapLat);
                        pickOnMapIntent.putExtra(SelectPointOnMapActivity.LONGITUDE_KEY, retainedFragment.placeOnMapLng);
                    }
                    pickOnMapIntent.setClass(ConfigActivityV2.this, SelectPointOnMapActivity.class);
                    startActivityForResult(pickOnMapIntent, PICK_LOCATION_ON_MAP_REQUEST_CODE);
                    break;
                case BG_COLOR:
                    Bundle bg_color_data_bundle = new Bundle();
                    // The bundle travels through the dialog and returns in onPick, which uses this
                    // ident to choose the field to update.
                    bg_color_data_bundle.putInt(COLOR_PICKER_IDENT_KEY, BACKGROUND_COLOR);

                    ColorPickerDialog cpd = ColorPickerDialog.newInstance(
                            retainedFragment.bgColor, // initial color
                            null, // button text
                            bg_color_data_bundle // optional data bundle
                    );

                    // All three colour dialogs share one fragment tag; which colour is being
                    // edited is told apart only by the bundle ident.
                    cpd.show(getFragmentManager(), "color_picking_dialog");
                    break;
                case TEXT_COLOR:
                    Bundle text_color_data_bundle = new Bundle();
                    text_color_data_bundle.putInt(COLOR_PICKER_IDENT_KEY, TEXT_COLOR);

                    ColorPickerDialog cpd2 = ColorPickerDialog.newInstance(
                            retainedFragment.textColor, // initial color
                            null, // button text
                            text_color_data_bundle // optional data bundle
                    );

                    cpd2.show(getFragmentManager(), "color_picking_dialog");
                    break;
                case PRECIPITATION_COLOR:
                    Bundle pr_color_data_bundle = new Bundle();
                    pr_color_data_bundle.putInt(COLOR_PICKER_IDENT_KEY, PRECIPITATION_COLOR);

                    ColorPickerDialog cpd3 = ColorPickerDialog.newInstance(
                            retainedFragment.precipitationColor, // initial color
                            null, // button text
                            pr_color_data_bundle // optional data bundle
                    );

                    cpd3.show(getFragmentManager(), "color_picking_dialog");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Chooses the row array that matches the fragment's location type. locTypeSelection must hold
     * the exact name of a LocTypeSelection value, since valueOf throws IllegalArgumentException
     * for any other string.
     */
    public void initConfigOptions(boolean refreshListView){
        switch(PrefsWidgetSettings.LocTypeSelection.valueOf(retainedFragment.locTypeSelection)){
            case DATA_LOC:
                configOptions = configOptionsDataLocation;
                break;
            case GPS_LOC:
                configOptions = configOptionsGpsLocation;
                break;
            case GPS_CURRENT:
                configOptions = configOptionsGpsCurrent;
                break;
        }

        // Callers pass false before the adapter exists and true from the location-type handler,
        // where the list must redraw with the new rows.
        if(refreshListView){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Snapshot of every field that defines where the widget takes its forecast from. finishSetup
     * compares the snapshot taken at load with one taken at save to decide whether cached forecast
     * data must be dropped.
     */
    static class LocationConfigHolder {
        String locTypeSelection;
        String locFromListUrl;
        String locFromListCity;
        String locFromListCountry;
        String placeOnMapPlace;
        String placeOnMapCountry;
        double placeOnMapLat;
        double placeOnMapLng;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LocationConfigHolder that = (LocationConfigHolder) o;

            // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike
            // the == operator.
            if (Double.compare(that.placeOnMapLat, placeOnMapLat) != 0) return false;
            if (Double.compare(that.placeOnMapLng, placeOnMapLng) != 0) return false;
            // Each string field is equal when both sides are null or both are equal by equals().
            if (locTypeSelection != null ? !locTypeSelection.equals(that.locTypeSelection) : that.locTypeSelection != null)
                return false;
            if (locFromListUrl != null ? !locFromListUrl.equals(that.locFromListUrl) : that.locFromListUrl != null)
                return false;
            if (locFromListCity != null ? !locFromListCity.equals(that.locFromListCity) : that.locFromListCity != null)
                return false;
            if (locFromListCountry != null ? !locFromListCountry.equals(that.locFromListCountry) : that.locFromListCountry != null)
                return false;
            if (placeOnMapPlace != null ? !placeOnMapPlace.equals(that.placeOnMapPlace) : that.placeOnMapPlace != null)
                return false;
            return !(placeOnMapCountry != null ? !placeOnMapCountry.equals(that.placeOnMapCountry) : that.placeOnMapCountry != null);

        }

        /**
         * Mixes the same eight fields as equals in a 31-based chain, so equal holders hash alike.
         * Each double is folded by XOR-ing the high and low halves of its bit pattern.
         */
        @Override
        public int hashCode() {
            int result;
            long temp;
            result = locTypeSelection != null ? locTypeSelection.hashCode() : 0;
            result = 31 * result + (locFromListUrl != null ? locFromListUrl.hashCode() : 0);
            result = 31 * result + (locFromListCity != null ? locFromListCity.hashCode() : 0);
            result = 31 * result + (locFromListCountry != null ? locFromListCountry.hashCode() : 0);
            result = 31 * result + (placeOnMapPlace != null ? placeOnMapPlace.hashCode() : 0);
            result = 31 * result + (placeOnMapCountry != null ? placeOnMapCountry.hashCode() : 0);
            temp = Double.doubleToLongBits(placeOnMapLat);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(placeOnMapLng);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }
    }

    /**
     * Owns every value edited on the screen, plus the cached preview and swatch bitmaps. The
     * activity finds it by TAG after recreation, and the activity reference is refreshed in
     * onAttach and cleared in onDetach.
     */
    public static class RetainedFragment extends FragmentRetained {
        public static final String TAG = "retained_fragment";
        /**
         * This copy of the preferences name is the one the fragment uses both to load and to save
         * setting strings.
         */
        public static final String PREFS_WIDGET_SETTINGS = "locs";
        public static final String ID_KEY = "id_key";

        private ConfigActivityV2 activity = null; // not retained -> recreated on orientation change

        /**
         * Id of the widget being set up, read from the fragment arguments. It also serves as the
         * preferences key, as a decimal string.
         */
        public int widgetId;

        // settings string mirroring the current settings
        private String settingString;

        /**
         * Location fields as first loaded, kept for the change test in finishSetup.
         */
        private LocationConfigHolder initialLocationConfig = new LocationConfigHolder();
        // arrays of Bitmaps of sample backgrounds
        private Bitmap[][] colorSampleBackgrounds = new Bitmap[colorSamples.length][];
        /**
         * The rendered widget alone, cached between redraws. null means it must be generated again
         * from settingString.
         */
        private Bitmap sampleWidget = null;
        /**
         * The widget drawn over the wallpaper. The IMAGE row shows it, or a grey placeholder while
         * it is null.
         */
        private Bitmap sampleImage = null;

        private String locTypeSelection = PrefsWidgetSettings.defaultLocTypeSelection;
        private String url = null;
        private String cityName = null;
        private String countryName = null;
        private String placeOnMapPlace = PrefsWidgetSettings.defaultPlaceOnMapNameValue;
        private String placeOnMapCountry = PrefsWidgetSettings.defaultPlaceOnMapNameValue;
        /**
         * The pair 0,0 stands for "no map point chosen" in both the map row click and finishSetup.
         */
        private double placeOnMapLat = 0, placeOnMapLng = 0;

        public boolean hasGooglePlayServices = false;

        public int bgColor;
        public int bgContrast;
        public int bgOpacity;
        public int textColor;
        public int textOpacity;
        public int precipitationColor;
        public int precipitationTextOpacity;
        public int precipitationOpacity;
        public int cornerRoundness = PrefsWidgetSettings.defaultCornerRoundness;
        private String windSpeedType = PrefsWidgetSettings.defaultWindSpeedType; // mps = meters per second; kmph = kilometers per hour; mph = miles per hour
        private boolean linkToYR = PrefsWidgetSettings.defaultLinkToYR;
        private String temperatureType = PrefsWidgetSettings.defaultTemperatureType;
        private int temperatureDetailLevel = PrefsWidgetSettings.defaultTemperatureDetailLevel; // INFO_DETAILED or INFO_CHUNKED (default)

        /**
         * The widget id goes into the arguments bundle, so it is read back in onCreate each time
         * the fragment is created.
         */
        public static RetainedFragment newInstance(int widgetId) {
            RetainedFragment fragment = new RetainedFragment();
            Bundle args = new Bundle();
            args.putInt(ID_KEY, widgetId);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Loads the stored settings and checks for Play Services while attached, since both use
         * getActivity().
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            widgetId = getArguments().getInt(ID_KEY, 0);
            initializeSettingsString();
            checkCanAccessGooglePlayServices();
        }

        /**
         * Reads the widget's stored string and splits it into the editable fields. The string is
         * null for a widget with no saved settings, and that null is passed to each
         * PrefsWidgetSettings getter as is.
         */
        private void initializeSettingsString(){
            SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_WIDGET_SETTINGS, Context.MODE_PRIVATE);
            settingString = prefs.getString(Integer.toString(widgetId), null);

            locTypeSelection = PrefsWidgetSettings.getLocTypeSelection(settingString);
            url = PrefsWidgetSettings.getURL(settingString);
            cityName = PrefsWidgetSettings.getLocationName(settingString);
            countryName = PrefsWidgetSettings.getLocationCountry(settingString);

            // The map info comes as nested pairs: the first pair holds the place and country
            // names, the second the latitude and longitude.
            Pair<Pair<String, String>, Pair<Double, Double>> gpsLocInfo = PrefsWidgetSettings.getPlaceOnMapInfo(settingString);
            placeOnMapPlace = gpsLocInfo.first.first;
            placeOnMapCountry = gpsLocInfo.first.second;
            placeOnMapLat = gpsLocInfo.second.first;
            placeOnMapLng = gpsLocInfo.second.second;

            bgColor = PrefsWidgetSettings.getBackgroundColor(settingString);
            bgContrast = PrefsWidgetSettings.getBackgroundContrast(settingString);
            bgOpacity = PrefsWidgetSettings.getBackgroundAlpha(settingString);
            textColor = PrefsWidgetSettings.getTextColor(settingString);
            textOpacity = PrefsWidgetSettings.getTextAlpha(settingString);
            precipitationColor = PrefsWidgetSettings.getPrecipitationColor(settingString);
            precipitationTextOpacity = PrefsWidgetSettings.getPrecipitationTextAlpha(settingString);
            precipitationOpacity = PrefsWidgetSettings.getPrecipitationBackgroundAlpha(settingString);
            cornerRoundness = PrefsWidgetSettings.getCornerRoundness(settingString);
            windSpeedType = PrefsWidgetSettings.getWindSpeedUnits(settingString);
            linkToYR = PrefsWidgetSettings.getLinkToYR(settingString);
            temperatureType = PrefsWidgetSettings.getTemperatureType(settingString);
            temperatureDetailLevel = PrefsWidgetSettings.getDataDetailLevel(settingString);

            // The snapshot copies the location fields right after they are loaded, before any
            // edit.
            initialLocationConfig.locTypeSelection = locTypeSelection;
            initialLocationConfig.locFromListUrl = url;
            initialLocationConfig.locFromListCity = cityName;
            initialLocationConfig.locFromListCountry = countryName;
            initialLocationConfig.placeOnMapPlace = placeOnMapPlace;
            initialLocationConfig.placeOnMapCountry = placeOnMapCountry;
            initialLocationConfig.placeOnMapLat = placeOnMapLat;
            initialLocationConfig.placeOnMapLng = placeOnMapLng;

            // For a widget with no saved string the snapshot's type is null while the current type
            // is a real name, so finishSetup's first save always counts as a location change and
            // clears old forecasts.
            if (settingString == null)
                initialLocationConfig.locTypeSelection = null;
        }

        /**
         * Rebuilds the setting string from the current fields. The argument order must match
         * createSettingString, the same order the colorSamples presets use.
         */
        private void refreshSettingString() {
            settingString = PrefsWidgetSettings.createSettingString(locTypeSelection, url, cityName,
                    countryName, PrefsWidgetSettings.buildPlaceOnMapInfo(placeOnMapPlace, placeOnMapCountry, placeOnMapLat, placeOnMapLng),
                    bgColor, bgContrast, bgOpacity, textColor, textOpacity, precipitationColor,
                    precipitationTextOpacity, precipitationOpacity, cornerRoundness, temperatureType,
                    temperatureDetailLevel, windSpeedType, linkToYR);
        }

        /**
         * Returns "City, Country", or null when either part is missing; the LOCATION row shows
         * "--" for null.
         */
        public String getLocationName(){
            if(cityName != null && countryName != null){
                return cityName + ", " + countryName;
            }
            return null;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            this.activity = (ConfigActivityV2) activity;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            activity = null;
        }

        /**
         * On each resume it starts a preview redraw that reuses any cached widget bitmap, then
         * rebuilds every swatch bitmap pair on the UI thread.
         */
        @Override
        public void onResume() {
            super.onResume();
            sampleImageAsyncRedraw();
            buildColorSampleBackgrounds();
        }

        /**
         * Any result other than SUCCESS, including one that only needs an update, disables the map
         * and current-location choices in the location-type row.
         */
        public void checkCanAccessGooglePlayServices(){
            if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS){
                hasGooglePlayServices = true;
            }
            else{
                hasGooglePlayServices = false;
            }
        }

        /**
         * The order matters: the string is rebuilt first, the cached widget is dropped, and only
         * then is the redraw started, so the render uses the new values.
         */
        public void sampleImageAsyncRefresh() {
            refreshSettingString();
            sampleWidget = null;
            sampleImageAsyncRedraw();
        }

        /**
         * Renders the preview off the UI thread and stores it in onPostExecute, which runs on the
         * UI thread. The list is notified only while an activity is attached, so a detached
         * fragment just keeps the bitmap.
         */
        public void sampleImageAsyncRedraw(){
            new AsyncTask<Void,Void,Bitmap>(){
                @Override
                protected Bitmap doInBackground(Void... voids) {
                    return getSampleImage();
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    sampleImage = bitmap;
                    if(getActivity() != null && activity.adapter != null) {
                        activity.adapter.notifyDataSetChanged();
                    }
                }
            }.execute((Void)null);
        }

        /**
         * Returns null when detached or when no widget can be generated. Otherwise it draws the
         * widget centred over the wallpaper, or over dark grey when storage read permission is
         * missing.
         */
        public Bitmap getSampleImage(){
            if(getActivity() == null)
                return null;

            if(sampleWidget == null) {
                generateSampleWidget();
                if(sampleWidget == null) return null;
            }

            int width = sampleWidget.getWidth();
            int height = sampleWidget.getHeight();

            DisplayMetrics dm = getResources().getDisplayMetrics();

            Bitmap bmp;

            Drawable result;

            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                result = new ColorDrawable(Color.DKGRAY);

            }
            else {
                result = WallpaperManager.getInstance(getActivity()).getDrawable();
            }

            // The canvas is screen-wide, and as tall as the widget plus 30 dp above and below. At
            // density 2 with a 300 px widget that is 300 + 60*2 = 420 px, with the widget drawn at
            // y = 60.
            bmp = Bitmap.createBitmap( dm.widthPixels, height + (int)(30*dm.density)*2, Bitmap.Config.ARGB_8888);
            Canvas bgDrawer = new Canvas(bmp);

            // Stretches the wallpaper or grey drawable over the whole canvas before the widget is
            // drawn on top.
            result.setBounds(0, 0, bgDrawer.getWidth(), bgDrawer.getHeight());
            result.draw(bgDrawer);

            float verticalMargin = 30 * dm.density;

            // Centres the widget horizontally: on a 1080 px canvas a 1008 px widget starts at x =
            // 36.
            bgDrawer.drawBitmap(sampleWidget, (bgDrawer.getWidth() - width) / 2f, verticalMargin, new Paint());

            return bmp;
        }

        /**
         * Renders a widget preview from fixed sample data and the current setting string. The
         * result is cached in sampleWidget.
         */
        public void generateSampleWidget(){
            int widgetWidth = 0;

            // widget width - set value or screen width
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The width is 336 dp, reduced to the smaller screen side minus 20 dp when it does not
            // fit. At density 2 on a 600 px wide screen, 672 exceeds 600, so the width becomes 600
            // - 40 = 560.
            widgetWidth = (int) (dm.density * 336);
            if(widgetWidth > Math.min(dm.heightPixels, dm.widthPixels))
                widgetWidth = Math.min(dm.heightPixels, dm.widthPixels) - (int)(20 * dm.density);

            WeatherForecastForLoc sampleForecast = new WeatherForecastForLoc();
            sampleForecast.setCountry("Latvia");
            sampleForecast.setPlaceName("Riga");

            // Three consecutive one-hour slots starting now give the generator data to draw in
            // every time column.
            List<TimedWeatherData> sampleData= new ArrayList<>();
            sampleData.add(new TimedWeatherData(System.currentTimeMillis(), System.currentTimeMillis() + 60 * 60 * 1000, 15, 0, 84, 4.3, TimedWeatherData.Symbol.var04));
            sampleData.add(new TimedWeatherData(System.currentTimeMillis() + 60 * 60 * 1000, System.currentTimeMillis() + 2 * 60 * 60 * 1000, 14, 11.2, 94, 4.3, TimedWeatherData.Symbol.var02d));
            sampleData.add(new TimedWeatherData(System.currentTimeMillis() + 2 * 60 * 60 * 1000, System.currentTimeMillis() + 3 * 60 * 60 * 1000, 17, 3.3, 104, 4.3, TimedWeatherData.Symbol.var03d));

            sampleForecast.setData(sampleData);

            // The generator gets the same setting string the real widget would get, so the preview
            // reflects every edited setting.
            WidgetsImageGenerator widgetsImageGenerator = new WidgetsImageGenerator(getActivity(), settingString, widgetWidth);
            Bitmap forecastImage = widgetsImageGenerator.generate(sampleForecast, WidgetsImageGenerator.CONST_SUCCESS);
            Bitmap settingsImage = widgetsImageGenerator.generateSettingsImage(sampleForecast);
            Bitmap refreshImage = widgetsImageGenerator.generateRefreshImg(sampleForecast);

            Bitmap result;

            // The pieces are stacked top to bottom: the forecast, then the optional link strip,
            // then a bottom row with the settings image and the refresh image to its right.
            if(linkToYR) {
                Bitmap linkImage = widgetsImageGenerator.generateLinkImg(sampleForecast);

                // The height is the sum of the three stacked pieces; the width is the widget width
                // computed above.
                result = Bitmap.createBitmap(widgetWidth, (forecastImage.getHeight() + linkImage.getHeight() + settingsImage.getHeight()), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(result);
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                c.drawBitmap(forecastImage, 0, 0, p);
                c.drawBitmap(linkImage, 0, forecastImage.getHeight(), p);
                c.drawBitmap(settingsImage, 0, forecastImage.getHeight() + linkImage.getHeight(), p);
                // The refresh image starts where the settings image ends horizontally, on the same
                // bottom row.
                c.drawBitmap(refreshImage, settingsImage.getWidth(), forecastImage.getHeight() + linkImage.getHeight(), p);
            }
            else {
                result = Bitmap.createBitmap(widgetWidth, (forecastImage.getHeight() + settingsImage.getHeight()), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(result);
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                c.drawBitmap(forecastImage, 0, 0, p);
                c.drawBitmap(settingsImage, 0, forecastImage.getHeight(), p);
                c.drawBitmap(refreshImage, settingsImage.getWidth(), forecastImage.getHeight(), p);
            }
            sampleWidget = result;
        }

        /**
         * Draws every preset swatch at 50 dp square, once with the shadow for the pressed state
         * and once without. At density 2 each is 100 px square.
         */
        public void buildColorSampleBackgrounds(){
            float density = getResources().getDisplayMetrics().density;

            for(int imgIdx = 0; imgIdx < colorSamples.length; imgIdx++){
                Bitmap[] backgrounds = new Bitmap[2];
                int sizePixels = (int) (50*density);
                backgrounds[0] = getColorSampleImage(
                        sizePixels,
                        sizePixels,
                        density,
                        colorSamples[imgIdx],
                        true);

                backgrounds[1] = getColorSampleImage(
                        sizePixels,
                        sizePixels,
                        density,
                        colorSamples[imgIdx],
                        false);

                colorSampleBackgrounds[imgIdx] = backgrounds;
            }
        }

        // pressed and normal background of the color sample at the given index
        public Bitmap[] getColorSampleBackground(int which){
            // which must be a valid index into colorSamples, and the entry is null until
            // buildColorSampleBackgrounds has run.
            return colorSampleBackgrounds[which];
        }

        /**
         * Copies only the nine appearance values from a preset. Location, units, detail level and
         * the link flag keep their current values.
         */
        public void applyColorSample(String sampleSettingString) {
            bgColor = PrefsWidgetSettings.getBackgroundColor(sampleSettingString);
            bgContrast = PrefsWidgetSettings.getBackgroundContrast(sampleSettingString);
            bgOpacity = PrefsWidgetSettings.getBackgroundAlpha(sampleSettingString);
            textColor = PrefsWidgetSettings.getTextColor(sampleSettingString);
            textOpacity = PrefsWidgetSettings.getTextAlpha(sampleSettingString);
            precipitationColor = PrefsWidgetSettings.getPrecipitationColor(sampleSettingString);
            precipitationTextOpacity = PrefsWidgetSettings.getPrecipitationTextAlpha(sampleSettingString);
            precipitationOpacity = PrefsWidgetSettings.getPrecipitationBackgroundAlpha(sampleSettingString);
            cornerRoundness = PrefsWidgetSettings.getCornerRoundness(sampleSettingString);

            // Refreshes the preview with the new colours, then redraws the list so the colour
            // swatches and seek bars show the preset's values.
            sampleImageAsyncRefresh();
            activity.adapter.notifyDataSetChanged();
        }

        // called when widget config has been completed
        public void finishSetup(){
            // check if location data actually set before saving setting string to prefs
            if (locTypeSelection.equals(PrefsWidgetSettings.LocTypeSelection.DATA_LOC.name())) {
                // A list location counts as chosen only once the picker has supplied a URL.
                // Without one the setup stays open with a toast.
                if(url == null){
                    Toast.makeText(getActivity(),
                            getActivity().getString(R.string.location_not_selected),
                            Toast.LENGTH_SHORT).
                            show();
                    return;
                }
            }
            else if(locTypeSelection.equals(PrefsWidgetSettings.LocTypeSelection.GPS_LOC.name())){
                // A map location counts as chosen unless both coordinates are exactly 0. The
                // current-location type skips both checks.
                if(placeOnMapLng == 0 && placeOnMapLat == 0){
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.place_on_map_not_selected),
                            Toast.LENGTH_SHORT).
                            show();
                    return;
                }
            }

            // The string is rebuilt from the live fields, so edits that did not trigger a refresh,
            // such as the detail level, are included.
            refreshSettingString();

            SharedPreferences.Editor editor;
            editor = getActivity().getSharedPreferences(PREFS_WIDGET_SETTINGS, Context.MODE_PRIVATE).edit();
            // If no string was built, nothing is saved and the screen stays open.
            if(settingString == null){
                Log.i("...yup selectedSettings was null");
                return;
            }
            // Written under the same decimal widget-id key that initializeSettingsString reads;
            // apply() saves to disk in the background.
            editor.putString(Integer.toString(widgetId),settingString);
            editor.apply();

            // Takes the location snapshot in the same shape as the one taken at load, so equals
            // can compare them field by field.
            LocationConfigHolder newConfig = new LocationConfigHolder();
            newConfig.locTypeSelection = locTypeSelection;
            newConfig.locFromListUrl = url;
            newConfig.locFromListCity = cityName;
            newConfig.locFromListCountry = countryName;
            newConfig.placeOnMapPlace = placeOnMapPlace;
            newConfig.placeOnMapCountry = placeOnMapCountry;
            newConfig.placeOnMapLat = placeOnMapLat;
            newConfig.placeOnMapLng = placeOnMapLng;

            boolean changedLoc = !initialLocationConfig.equals(newConfig);

            // if changed location then clear forecast data stored
            if(changedLoc){
                Log.i("location config has changed; clearing previous location's forecast data");
                // Removes this widget's cached forecast and records a retrieval time of 0 for it,
                // so no data for the old place is shown.
                SharedPreferences.Editor forecastsEditor = getActivity().getSharedPreferences(PREFS_FORECASTS, Context.MODE_PRIVATE).edit();
                forecastsEditor.remove(Integer.toString(widgetId));
                forecastsEditor.apply();
                WeatherForecastForLoc.saveTimeDataRetrieved(activity, widgetId, 0);
            }

            Intent returnIntent = new Intent();
            returnIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Returning RESULT_OK with the widget id is what tells the host that configuration
            // succeeded.
            getActivity().setResult(RESULT_OK, returnIntent);

            // The explicit component sends this refresh only to WeatherWidget. KEY_FORCE_RELOAD is
            // true exactly when the location changed.
            Intent updateWidget = new Intent(getActivity().getApplicationContext(), WeatherWidget.class);
            updateWidget.setAction(WeatherWidget.TRIGGER_REFRESH);
            updateWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            updateWidget.putExtra(WeatherWidget.KEY_FORCE_RELOAD, changedLoc);
            getActivity().sendBroadcast(updateWidget);

            // Finishing closes the screen; any later setup for this widget reloads its settings
            // from preferences.
            getActivity().finish();
        }
    }

    /**
     * Copies picker results into the fragment and redraws the list. The intent data is read only
     * for RESULT_OK, so a cancelled result is never read.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == PICK_LOCATION_REQUEST_CODE){
            if(resultCode == RESULT_OK){
                String url = data.getStringExtra(REQUEST_RESPONSE_URL);
                String city = data.getStringExtra(REQUEST_RESPONSE_CITY);
                String country = data.getStringExtra(REQUEST_RESPONSE_COUNTRY);

                if(url != null){
                    // The picker returns a base URL, and the suffix is appended before it is
                    // stored as the forecast address. A null URL leaves the city, country and URL
                    // unchanged.
                    retainedFragment.url = url+"_hour_by_hour.xml";
                    retainedFragment.cityName = city;
                    retainedFragment.countryName = country;
                }
                adapter.notifyDataSetChanged();
            }
            else if(resultCode == RESULT_CANCELED){
                // Cancelling the list picker only shows a toast; the previous choice stays.
                Toast.makeText(ConfigActivityV2.this,getResources().getString(R.string.location_picking_cancelled),Toast.LENGTH_SHORT).show();
            }
        }
        else if(requestCode == PICK_LOCATION_ON_MAP_REQUEST_CODE){
            // A cancelled map pick leaves the old point as it was. Missing coordinate extras
            // default to 0, which finishSetup reads as "not chosen".
            if(resultCode == RESULT_OK){
                retainedFragment.placeOnMapPlace = data.getStringExtra(SelectPointOnMapActivity.PLACE_KEY);
                retainedFragment.placeOnMapCountry = data.getStringExtra(SelectPointOnMapActivity.COUNTRY_KEY);
                retainedFragment.placeOnMapLat = data.getDoubleExtra(SelectPointOnMapActivity.LATITUDE_KEY, 0);
                retainedFragment.placeOnMapLng = data.getDoubleExtra(SelectPointOnMapActivity.LONGITUDE_KEY, 0);

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Draws a filled anti-aliased circle in the given colour on a transparent square of sizeDP dp.
     * At density 2, 25 dp gives a 50 px bitmap with its centre at 25,25.
     */
    public Bitmap getImageCircle(int sizeDP, int color){
        int sizePixels = (int) (getResources().getDisplayMetrics().density * sizeDP);
        Bitmap bmp  = Bitmap.createBitmap(sizePixels, sizePixels, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(color);

        float radius = sizePixels / 2f;

        // draw the circle
        c.drawCircle(radius, radius, radius-1, p);

        return bmp;
    }

    /**
     * Stores the picked colour in the field named by the bundle ident, then redraws the list
     * swatches and the preview.
     */
    @Override
    public void onPick(int color, Bundle data) {
        Integer ident = data.getInt(COLOR_PICKER_IDENT_KEY);

        if (ident == null) return;

        // An ident that matches none of the three constants changes no field, but the list and
        // preview are still refreshed.
        switch(ident){
            case BACKGROUND_COLOR:
                retainedFragment.bgColor = color;
                break;
            case TEXT_COLOR:
                retainedFragment.textColor = color;
                break;
            case PRECIPITATION_COLOR:
                retainedFragment.precipitationColor = color;
                break;
        }

        adapter.notifyDataSetChanged();

        retainedFragment.sampleImageAsyncRefresh();
    }

    /**
     * Draws three slanted bands in a preset's background, text and precipitation colours, then
     * crops them to a rounded shape. With hasAlphaOnHalves a 60-alpha black layer darkens the
     * image for the pressed state.
     */
    public static Bitmap getColorSampleImage(int width, int height, float density, String settingString, boolean hasAlphaOnHalves){
        Bitmap background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas backgroundDrawer = new Canvas(background);
        Paint backgroundPainter = new Paint(Paint.ANTI_ALIAS_FLAG);

        // edgeOffset tilts the band edges. For width 100 it is about 5.56: the left band runs from
        // 0 to 44.44 at the top and from 0 to 19.44 at the bottom.
        float edgeOffset = width/18.0f;

        // left part: background color
        Path bgPoly = new Path();
        // width/2 and width/4 are integer divisions, so odd widths round down before the offset is
        // applied.
        bgPoly.moveTo(0,0);
        bgPoly.lineTo(width/2 - edgeOffset, 0);
        bgPoly.lineTo(width/4 - edgeOffset, height);
        bgPoly.lineTo(0, height);
        bgPoly.close();

        backgroundPainter.setColor(PrefsWidgetSettings.getBackgroundColor(settingString));
        // setAlpha runs after setColor, so the stored alpha replaces whatever alpha the colour
        // carried.
        backgroundPainter.setAlpha(PrefsWidgetSettings.getBackgroundAlpha(settingString));
        backgroundDrawer.drawPath(bgPoly, backgroundPainter);

        // middle part: text color
        bgPoly.reset();
        // The middle band spans 44.44 to 80.56 at the top and 19.44 to 55.56 at the bottom for
        // width 100. It shares its slanted edges with the two other bands, so there are no gaps.
        bgPoly.moveTo(width/2 - edgeOffset,0);
        bgPoly.lineTo((width/4)*3 + edgeOffset,0);
        bgPoly.lineTo(width/2 + edgeOffset,height);
        bgPoly.lineTo(width/4 - edgeOffset,height);
        bgPoly.close();

        backgroundPainter.setColor(PrefsWidgetSettings.getTextColor(settingString));
        backgroundPainter.setAlpha(PrefsWidgetSettings.getTextAlpha(settingString));
        backgroundDrawer.drawPath(bgPoly, backgroundPainter);

        // right part: precipitation color
        bgPoly.reset();
        // The right band fills from 80.56 to 100 at the top and from 55.56 to 100 at the bottom
        // for width 100.
        bgPoly.moveTo((width/4)*3 + edgeOffset,0);
        bgPoly.lineTo(width,0);
        bgPoly.lineTo(width,height);
        bgPoly.lineTo(width/2 + edgeOffset,height);
        bgPoly.close();

        backgroundPainter.setColor(PrefsWidgetSettings.getPrecipitationColor(settingString));
        // The right band's alpha is the precipitation text alpha, not the precipitation background
        // alpha.
        backgroundPainter.setAlpha(PrefsWidgetSettings.getPrecipitationTextAlpha(settingString));
        backgroundDrawer.drawPath(bgPoly, backgroundPainter);

        // add shadow
        if(hasAlphaOnHalves) {
            // Resetting the paint drops the last band's colour and alpha before the shadow is
            // drawn; anti-aliasing is turned back on after the reset.
            backgroundPainter.reset();
            backgroundPainter.setFlags(Paint.ANTI_ALIAS_FLAG);
            backgroundPainter.setColor(Color.argb(60, 0, 0, 0));
            backgroundDrawer.drawRect(new RectF(0, 0, width, height), backgroundPainter);
        }

        // cut into rounded corner
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas drawer = new Canvas(result);

        // The mask canvas starts fully transparent, so only the rounded rectangle drawn next is
        // opaque.
        drawer.drawARGB(0, 0, 0, 0);
        backgroundPainter.reset();
        backgroundPainter.setFlags(Paint.ANTI_ALIAS_FLAG);
        backgroundPainter.setColor(0xff424242); // the color does not matter

        // Corner radii of half the width and height turn a square bitmap into a circle, as with
        // the 50 dp swatches.
        drawer.drawRoundRect(new RectF(0, 0, width, height), width/2, height/2, backgroundPainter);
        // SRC_IN keeps the band image only where the rounded shape is already opaque, which cuts
        // it to that shape.
        backgroundPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        drawer.drawBitmap(background, 0, 0, backgroundPainter);

        return result;
    }
}
