/*
 * Builds and reads the per-widget settings string, a JSON object with one field per KEY_ constant.
 * createSettingString writes all fields at once and swaps fixed defaults in for some null strings.
 * Each getter reparses the whole string and returns its own field. It falls back to that field's
 * default when the string is null, is not valid JSON, lacks the key or holds an unconvertible
 * value. RefreshingTask stores these strings in preferences and passes them straight to the
 * getters.
 */
package widget.weather.no.yr.data;

import android.graphics.Color;
import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefsWidgetSettings {

    private static String SEPARATOR = ";";

    /**
     * Stored in place of a null location URL by createSettingString; getURL turns it back into
     * null.
     */
    public static String INVALID_URL = "-";

    private static final String KEY_LOC_TYPE_SELECTION = "loc_type_selection";

    private static final String KEY_LOCATION_URL = "loc_url";

    private static final String KEY_LOCATION_NAME = "loc_name";

    private static final String KEY_LOCATION_COUNTRY = "loc_country";

    private static final String KEY_PLACE_ON_MAP_INFO = "place_on_map_info";

    private static final String KEY_BACKGROUND_COLOR = "bg_color";
    private static final String KEY_BACKGROUND_CONTRAST = "bg_contrast";
    private static final String KEY_BACKGROUND_ALPHA = "bg_alpha";
    private static final String KEY_CORNER_ROUNDNESS = "corner_roundness";

    private static final String KEY_TEXT_COLOR = "text_color";
    private static final String KEY_TEXT_ALPHA = "text_alpha";
    private static final String KEY_PRECIPITATION_COLOR = "precip_color";
    private static final String KEY_PRECIPITATION_TEXT_ALPHA = "precip_text_alpha";
    private static final String KEY_PRECIPITATION_BACKGROUND_ALPHA = "precip_bg_alpha";

    private static final String KEY_TEMPERATURE_TYPE = "temp_type";
    private static final String KEY_DATA_DETAIL_LEVEL = "data_detail";
    private static final String KEY_WIND_SPEED_UNITS = "wind_speed";

    private static final String KEY_LINK_TO_YR = "link_show";

    /**
     * Defaults are what the matching getter returns when its field cannot be read.
     */
    public static final String defaultLocTypeSelection = LocTypeSelection.GPS_CURRENT.name();

    /**
     * Fully opaque (alpha 0xff), so getBackgroundAlpha falls back to 255.
     */
    public static final int defaultBackgroundColor = Color.argb(0xff, 0x33, 0x41, 0x49);
    public static final int defaultBackgroundContrast = 50;
    public static final int defaultCornerRoundness = 7;

    public static final int defaultTextColor = Color.argb(0xff, 0xff, 0xff, 0xff);
    public static final int defaultPrecipitationColor = Color.argb(0xff, 0x0, 0xc3, 0xbe);
    public static final int defaultPrecipitationBackgroundAlpha = 50;

    public static final String defaultTemperatureType = TimedWeatherData.TemperatureType.CELSIUS.name();
    public static final int defaultTemperatureDetailLevel = WeatherConnection.INFO_CHUNKED;
    public static final String defaultWindSpeedType = WindSpeedType.MPS.name();

    public static final boolean defaultLinkToYR = true;

    /**
     * Placeholder for the location name, the country and the map place name; map coordinates
     * default to 0.
     */
    public static final String defaultPlaceOnMapNameValue = "-";
    public static final double defaultPlaceOnMapCoordinateValue = 0;

    /**
     * Stored by name. RefreshingTask starts a different forecast action for each constant, and
     * only GPS_CURRENT uses the shared location finder.
     */
    public enum LocTypeSelection {
        DATA_LOC,
        GPS_LOC,
        GPS_CURRENT,
    }

    /**
     * Stored by name; MPS is the default.
     */
    public enum WindSpeedType{
        MPS,
        KMPH,
        MPH,
    }

    /**
     * Example: a null locUrl becomes "-" and a null locName becomes "-". A null placeOnMapInfo,
     * temperatureType or windSpeedUnits leaves that key absent, because JSONObject.put with a null
     * value removes the mapping, so the getter later returns its default. Integers are stored as
     * given, with no range check.
     */
    public static String createSettingString(String locTypeSelection,
                                             String locUrl,
                                             String locName,
                                             String locCountry,
                                             Pair<Pair<String, String>, Pair<Double, Double>> placeOnMapInfo,

                                             int backgroundColor,
                                             int backgroundContrast,
                                             int backgroundAlpha,
                                             int textColor,
                                             int textAlpha,
                                             int precipitationColor,
                                             int precipitationTextAlpha,
                                             int precipitationBackgroundAlpha,
                                             int cornerRoundness,

                                             String temperatureType,
                                             int temperatureDetailLevel,
                                             String windSpeedUnits,

                                             boolean linkToYR) {

        if (locTypeSelection == null) {
            locTypeSelection = defaultLocTypeSelection;
        }
        if (locUrl == null) {
            locUrl = INVALID_URL;
        }

        if (locName == null) {
            locName = defaultPlaceOnMapNameValue;
        }

        if (locCountry == null) {
            locCountry = defaultPlaceOnMapNameValue;
        }

        JSONArray placeOnMapInfoJsonArray = null;
        if (placeOnMapInfo != null) {
            placeOnMapInfoJsonArray = new JSONArray();
            // Positions 0 to 3 hold name, country, latitude and longitude; getPlaceOnMapInfo reads
            // them back by the same indexes.
            placeOnMapInfoJsonArray.put(placeOnMapInfo.first.first);
            placeOnMapInfoJsonArray.put(placeOnMapInfo.first.second);
            placeOnMapInfoJsonArray.put(placeOnMapInfo.second.first);
            placeOnMapInfoJsonArray.put(placeOnMapInfo.second.second);
        }

        JSONObject object = new JSONObject();
        try {
            object.put(KEY_LOC_TYPE_SELECTION, locTypeSelection);
            object.put(KEY_LOCATION_URL, locUrl);
            object.put(KEY_LOCATION_NAME, locName);
            object.put(KEY_LOCATION_COUNTRY, locCountry);
            object.put(KEY_PLACE_ON_MAP_INFO, placeOnMapInfoJsonArray);
            object.put(KEY_BACKGROUND_COLOR, backgroundColor);
            object.put(KEY_BACKGROUND_CONTRAST, backgroundContrast);
            object.put(KEY_BACKGROUND_ALPHA, backgroundAlpha);
            object.put(KEY_TEXT_COLOR, textColor);
            object.put(KEY_TEXT_ALPHA, textAlpha);
            object.put(KEY_PRECIPITATION_COLOR, precipitationColor);
            object.put(KEY_PRECIPITATION_TEXT_ALPHA, precipitationTextAlpha);
            object.put(KEY_PRECIPITATION_BACKGROUND_ALPHA, precipitationBackgroundAlpha);
            object.put(KEY_CORNER_ROUNDNESS, cornerRoundness);

            object.put(KEY_TEMPERATURE_TYPE, temperatureType);
            object.put(KEY_DATA_DETAIL_LEVEL, temperatureDetailLevel);
            object.put(KEY_WIND_SPEED_UNITS, windSpeedUnits);

            object.put(KEY_LINK_TO_YR, linkToYR);

        } catch (JSONException e) {

        }

        // If a put threw, the string holds only the fields written before it.
        return object.toString();
    }

    /**
     * The stored name is also checked against LocTypeSelection. A stored "FOO" yields
     * "GPS_CURRENT", so callers can pass the result to valueOf.
     */
    public static String getLocTypeSelection(String settingsStr) {
        if (settingsStr == null) {
            return defaultLocTypeSelection;
        }

        JSONObject settingsJson;
        try {
            settingsJson = new JSONObject(settingsStr);
        } catch (JSONException e1) {
            return defaultLocTypeSelection;
        }
        String res;

        try {
            res = settingsJson.getString(KEY_LOC_TYPE_SELECTION);
        } catch (JSONException e) {
            return defaultLocTypeSelection;

        }

        try {
            LocTypeSelection.valueOf(res);
        } catch (IllegalArgumentException e) {
            return defaultLocTypeSelection;
        }

        return res;
    }

    /**
     * Unlike the other getters, this returns null instead of a default. The "-" placeholder also
     * maps to null, so callers only test for null.
     */
    public static String getURL(String settingsStr) {
        if (settingsStr == null) {
            return null;
        }

        JSONObject settingsJson;
        try {
            settingsJson = new JSONObject(settingsStr);
        } catch (JSONException e1) {
            return null;
        }

        String res;
        try {
            res = settingsJson.getString(KEY_LOCATION_URL);
        } catch (JSONException e) {
            return null;
        }

        if (res.equals(INVALID_URL)) {
            return null;
        }

        return res;
    }

    /**
     * Returns the stored name verbatim, including the "-" placeholder.
     */
    public static String getLocationName(String settingsStr) {
        if (settingsStr == null) {
            return defaultPlaceOnMapNameValue;
        }

        JSONObject settingsJson;
        try {
            settingsJson = new JSONObject(settingsStr);
        } catch (JSONException e1) {
            return defaultPlaceOnMapNameValue;
        }
        String res;

        try {
            res = settingsJson.getString(KEY_LOCATION_NAME);
        } catch (JSONException e) {
            return defaultPlaceOnMapNameValue;

        }

        return res;
    }

    public static String getLocationCountry(String settingsStr) {
        if (settingsStr == null) {
            return defaultPlaceOnMapNameValue;
        }

        JSONObject settingsJson;
        try {
            settingsJson = new JSONObject(settingsStr);
        } catch (JSONException e1) {
            return defaultPlaceOnMapNameValue;
        }
        String res;

        try {
            res = settingsJson.getString(KEY_LOCATION_COUNTRY);
        } catch (JSONException e) {
            return defaultPlaceOnMapNameValue;

        }

        return res;
    }

    /**
     * Every failure to reach the array yields ("-", "-") with coordinates 0.0 and 0.0.
     */
    public static Pair<Pair<String, String>, Pair<Double, Double>> getPlaceOnMapInfo(String settingsStr) {
        if (settingsStr == null) {
            return buildPlaceOnMapInfo(defaultPlaceOnMapNameValue,
                    defaultPlaceOnMapNameValue,
                    defaultPlaceOnMapCoordinateValue,
                    defaultPlaceOnMapCoordinateValue);
        }

        JSONObject settingsJson;
        try {
            settingsJson = new JSONObject(settingsStr);
        } catch (JSONException e1) {
            return buildPlaceOnMapInfo(defaultPlaceOnMapNameValue,
                    defaultPlaceOnMapNameValue,
                    defaultPlaceOnMapCoordinateValue,
                    defaultPlaceOnMapCoordinateValue);
        }
        JSONArray placeOnMapInfoJsonArray;

        try {
            placeOnMapInfoJsonArray = settingsJson.getJSONArray(KEY_PLACE_ON_MAP_INFO);
        } catch (JSONException e) {
            return buildPlaceOnMapInfo(defaultPlaceOnMapNameValue,
                    defaultPlaceOnMapNameValue,
                    defaultPlaceOnMapCoordinateValue,
                    defaultPlaceOnMapCoordinateValue);
        }

        String name;
        String country;
        
        double lat;
        double lon;
        try {
            // get throws JSONException when the array has fewer than four elements, which leads to
            // the default result.
            name = (String) placeOnMapInfoJsonArray.get(0);
            country = (String) placeOnMapInfoJsonArray.get(1);
            try{
            	// If either coordinate is not a Double, both are read again as Integer, and any
            	// failure in that second read gives 0 and 0.
            	lat = (Double) placeOnMapInfoJsonArray.get(2);
            	lon = (Double) placeOnMapInfoJsonArray.get(3);
            } catch(ClassCastException e){
            	// whole-number coordinates are read back as Integer instead of Double
            	try{
            		lat = (Integer) placeOnMapInfoJsonArray.get(2);
            		lon = (Integer) placeOnMapInfoJsonArray.get(3);
            	} catch(Exception ex){
            		lat = 0;
            		lon = 0;
            	}
            }
        } catch (JSONException e) {
            return buildPlaceOnMapInfo(defaultPlaceOnMapNameValue,
                    defaultPlaceOnMapNameValue,
                    defaultPlaceOnMapCoordinateValue,
                    defaultPlaceOnMapCoordinateValue);
        }
        
        return buildPlaceOnMapInfo(name, country, lat, lon);
    }

    /**
     * getInt also converts a numeric string or a double to an int, so only an absent or
     * non-numeric value gets the default.
     */
    public static int getBackgroundColor(String settingsStr) {
        if (settingsStr == null) {
            return defaultBackgroundColor;
        }

        JSONObject settingsJson;
        try {
            settingsJson = new JSONObject(settingsStr);
        } catch (JSONException e1) {
            return defaultBackgroundColor;
        }

        int res;
        try {
            res = settingsJson.getInt(KEY_BACKGROUND_COLOR);

        } catch (JSONException e) {
            return defaultBackgroundColor;
        }

        return res;
    }

    public static int getBackgroundContrast(String settingsStr) {
        if (settingsStr == null) {
            return defaultBackgroundContrast;
        }

        JSONObject settingsJson;
        try {
            settingsJson = new JSONObject(settingsStr);
        } catch (JSONException e1) {
            return defaultBackgroundContrast;
        }

        int res;
        try {
            res = settingsJson.getInt(KEY_BACKGROUND_CONTRAST);

        } catch (JSONException e) {
            return defaultBackgroundContrast;
        }

        return res;
    }

    /**
     * Stored separately from the background color. The default is the alpha of the default color,
     * 255, not the alpha inside the stored color.
     */
    public static int getBackgroundAlpha(String settingsStr) {
        if (settingsStr == null) {
            return Color.alpha(defaultBackgroundColor);
        }

        JSONObject settingsJson;
        try {
            settingsJson = new JSONObject(settingsStr);
        } catch (JSONException e1) {
            return Color.alpha(defaultBackgroundColor);
        }

        int res;

        try {
            res = settingsJson.getInt(KEY_BACKGROUND_ALPHA);

        } catch (JSONException e) {
            return Color.alpha(defaultBackgroundColor);
        }

        return res;
    }

    public static int getCornerRoundness(String settingsStr) {
        if (settingsStr == null) {
            return defaultCornerRoundness;
        }

        JSONObject settingsJson;
        try {
            settingsJson = new JSONObject(settingsStr);
        } catch (JSONException e1) {
            return defaultCornerRoundness;
        }

        int res;
        try {
            res = settingsJson.getInt(KEY_CORNER_ROUNDNESS);

        } catch (JSONException e) {
            return defaultCornerRoundness;
        }

        return res;
    }

    /**
     * Returns an Integer but never null; the int read from JSON or the default is boxed.
     */
    public static Integer getTextColor(String settingsStr) {
        if (settingsStr == null) {
            return defaultTextColor;
        }

        JSONObject settingsJson;
        try {
            settingsJson = new JSONObject(settingsStr);
        } catch (JSONException e1) {
            return defaultTextColor;
        }

        int res;
        try {
            res = settingsJson.getInt(KEY_TEXT_COLOR);
        } catch (JSONException e) {
            return defaultTextColor;
        }

        return res;
    }

    /**
     * Falls back to 255, the alpha of the default text color.
     */
    public static int getTextAlpha(String settingsStr) {
        if (settingsStr == null) {
            return Color.alpha(defaultTextColor);
        }

        JSONObject settingsJson;
        try {
            settingsJson = new JSONObject(settingsStr);
        } catch (JSONException e1) {
            return Color.alpha(defaultTextColor);
        }

        int res;

        try {
            res = settingsJson.getInt(KEY_TEXT_ALPHA);

        } catch (JSONException e) {
            return Color.alpha(defaultTextColor);
        }

        return res;
    }

    public static Integer getPrecipitationColor(String settingsStr) {
        if (settingsStr == null) {
            return defaultPrecipitationColor;
        }

        JSONObject settingsJson;
        try {
            settingsJson = new JSONObject(settingsStr);
        } catch (JSONException e1) {
            return defaultPrecipitationColor;
        }

        int res;
        try {
            res = settingsJson.getInt(KEY_PRECIPITATION_COLOR);
        } catch (JSONException e) {
            return defaultPrecipitationColor;
        }

        return res;
    }
    
    /**
     * Falls back to 255, the alpha of the default precipitation color.
     */
    public static int getPrecipitationTextAlpha(String settingsStr) {
        if (settingsStr == null) {
            return Color.alpha(defaultPrecipitationColor);
        }

        JSONObject settingsJson;
        try {
            settingsJson = new JSONObject(settingsStr);
        } catch (JSONException e1) {
            return Color.alpha(defaultPrecipitationColor);
        }

        int res;

        try {
            res = settingsJson.getInt(KEY_PRECIPITATION_TEXT_ALPHA);

        } catch (JSONException e) {
            return Color.alpha(defaultPrecipitationColor);
        }

        return res;
    }

    /**
     * Stored separately from the precipitation color and defaults to 50.
     */
    public static int getPrecipitationBackgroundAlpha(String settingsStr) {
        if (settingsStr == null) {
            return defaultPrecipitationBackgroundAlpha;
        }

        JSONObject settingsJson;
        try {
            settingsJson = new JSONObject(settingsStr);
        } catch (JSONException e1) {
            return defaultPrecipitationBackgroundAlpha;
        }

        int res;

        try {
            res = settingsJson.getInt(KEY_PRECIPITATION_BACKGROUND_ALPHA);

        } catch (JSONException e) {
            return defaultPrecipitationBackgroundAlpha;
        }

        return res;
    }

    /**
     * Returned as stored; unlike the location type, it is not checked against the enum.
     */
    public static String getTemperatureType(String settingsStr) {
        if (settingsStr == null) {
            return defaultTemperatureType;
        }

        JSONObject settingsJson;
        try {
            settingsJson = new JSONObject(settingsStr);
        } catch (JSONException e1) {
            return defaultTemperatureType;
        }

        String res;

        try {
            res = settingsJson.getString(KEY_TEMPERATURE_TYPE);

        } catch (JSONException e) {
            return defaultTemperatureType;
        }

        return res;
    }

    /**
     * The default level is WeatherConnection.INFO_CHUNKED.
     */
    public static int getDataDetailLevel(String settingsStr) {
        if (settingsStr == null) {
            return defaultTemperatureDetailLevel;
        }

        JSONObject settingsJson;
        try {
            settingsJson = new JSONObject(settingsStr);
        } catch (JSONException e1) {
            return defaultTemperatureDetailLevel;
        }

        int res;

        try {
            res = settingsJson.getInt(KEY_DATA_DETAIL_LEVEL);

        } catch (JSONException e) {
            return defaultTemperatureDetailLevel;
        }

        return res;
    }

    /**
     * Returned as stored, without checking it against WindSpeedType.
     */
    public static String getWindSpeedUnits(String settingsStr) {
        if (settingsStr == null) {
            return defaultWindSpeedType;
        }

        JSONObject settingsJson;
        try {
            settingsJson = new JSONObject(settingsStr);
        } catch (JSONException e1) {
            return defaultWindSpeedType;
        }

        String res;

        try {
            res = settingsJson.getString(KEY_WIND_SPEED_UNITS);

        } catch (JSONException e) {
            return defaultWindSpeedType;
        }

        return res;
    }

    /**
     * getBoolean also accepts the strings "true" and "false".
     */
    public static boolean getLinkToYR(String settingsStr) {
        if (settingsStr == null) {
            return defaultLinkToYR;
        }

        JSONObject settingsJson;
        try {
            settingsJson = new JSONObject(settingsStr);
        } catch (JSONException e1) {
            return defaultLinkToYR;
        }

        boolean res;

        try {
            res = settingsJson.getBoolean(KEY_LINK_TO_YR);

        } catch (JSONException e) {
            return defaultLinkToYR;
        }

        return res;
    }

    /**
     * Nests the values as ((name, country), (lat, lon)); the doubles are boxed into the inner
     * Pair.
     */
    public static Pair<Pair<String, String>, Pair<Double, Double>> buildPlaceOnMapInfo(String name,
                                                                                       String country,
                                                                                       double lat,
                                                                                       double lon) {
        return new Pair<Pair<String, String>, Pair<Double, Double>>(new Pair<String, String>(name, country),
                new Pair<Double, Double>(lat, lon));
    }

}
