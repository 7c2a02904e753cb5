/*
 * Drives WeatherConnection through its public calls and checks the results: the place list,
 * forecasts fetched by URL, forecasts built for coordinates, time-zone and sun-hour lookups, and
 * site search. JUnit makes a new test instance for each test method, so each test starts with a
 * fresh connection. Within a test the same connection is reused, and the coordinate test relies on
 * that: its second identical request is expected to be refused. The one test that changes the
 * default time zone restores it in a finally block.
 */
package widget.weather.no.yr.data;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** WeatherConnection against the web stand-in, reached through the app's own URLs. */
@RunWith(RobolectricTestRunner.class)
public class WeatherConnectionTest {

    /**
     * One hour in milliseconds. Step lengths and start times are compared in this unit.
     */
    private static final long HOUR = 3600 * 1000;
    private final WeatherConnection connection = new WeatherConnection();

    @Test
    public void placeListIsDownloadedAndParsed() {
        List<WeatherDataLocation> places = connection.fetchWeatherDataLocations();
        // The whole list is expected to hold 13 places. The lookup that follows expects the search
        // word "zurich", written without the umlaut, to match the entry whose city name is Zürich.
        assertEquals(13, places.size());
        WeatherDataLocation zurich = places.stream()
                .filter(p -> p.contains(new String[]{"zurich"})).findFirst().get();
        assertEquals("CH", zurich.getCountryId());
        assertEquals("Zürich", zurich.getCityName());
        assertEquals("Switzerland", zurich.getCountryName());
        // The place URL keeps the name in UTF-8 percent-encoding.
        assertEquals("https://www.yr.no/place/Switzerland/Z%C3%BCrich/Z%C3%BCrich/forecast.xml", zurich.getPlaceURL());
    }

    @Test
    public void placeForecastIsParsedAndAnUnknownUrlGivesNull() {
        WeatherForecastForLoc hourly = connection.getWeatherDataFromURL(
                "https://www.yr.no/place/Norway/Oslo/Oslo/forecast_hour_by_hour.xml");
        assertNotNull(hourly);
        assertEquals("Oslo", hourly.getPlaceName());
        assertEquals("Norway", hourly.getCountry());
        // The hour-by-hour feed must give 48 steps. Each step must span exactly one hour and carry
        // a real symbol, never none.
        assertEquals(48, hourly.getData().size());
        for (TimedWeatherData data : hourly.getData()) {
            assertEquals(HOUR, data.getTimeEnd() - data.getTimeStart());
            assertTrue(data.getSymbol() != TimedWeatherData.Symbol.none);
        }
        WeatherForecastForLoc sixHourly = connection.getWeatherDataFromURL(
                "https://www.yr.no/place/Norway/Oslo/Oslo/forecast.xml");
        // The plain forecast feed gives six-hour steps instead; only the first step is checked.
        assertEquals(6 * HOUR, sixHourly.getData().get(0).getTimeEnd() - sixHourly.getData().get(0).getTimeStart());

        // An unknown place URL must return null. The call must not throw, and it must not return
        // an empty forecast.
        assertNull(connection.getWeatherDataFromURL(
                "https://www.yr.no/place/Norway/S%C3%B8r-Tr%C3%B8ndelag/Trondheim/forecast.xml"));

        // stored in m/s whatever unit is shown, so a round trip keeps the speed
        TimedWeatherData windy = new TimedWeatherData(0, HOUR, 5, 0, 90, 10, TimedWeatherData.Symbol.var01d);
        windy.setWindSpeedType(PrefsWidgetSettings.WindSpeedType.KMPH);
        // Worked case: a speed of 10 is stored while KMPH is the shown unit. After objToString and
        // stringToObj, the speed still reads 10, within 1e-9.
        assertEquals(10, TimedWeatherData.stringToObj(TimedWeatherData.objToString(windy)).getWindSpeed(), 1e-9);
    }

    @Test
    public void coordinateForecastIsGroupedPerStepWithDayOrNightSymbolsAndThrottled() {
        // With the first two values at 2, the first step is expected to start two hours after the
        // next whole UTC hour. Hours 0 to 24 put every step in daytime.
        WeatherConnection.TimeInfo allDay = new WeatherConnection.TimeInfo(2, 2, 48.1, 11.6, "", 0, 24);
        Pair<Integer, WeatherForecastForLoc> day = connection.getWeatherForecastForCoordinates("Here", "There", allDay);
        assertEquals(200, (int) day.first);
        List<TimedWeatherData> data = day.second.getData();
        assertEquals("Here", day.second.getPlaceName());
        assertEquals(48, data.size());
        // Worked case: at 10:20 UTC the next whole hour is 11:00, so the first step must start at
        // 13:00.
        long nextUtcHour = (System.currentTimeMillis() / HOUR + 1) * HOUR;
        assertEquals(nextUtcHour + 2 * HOUR, data.get(0).getTimeStart());
        for (int i = 0; i < data.size(); i++) {
            assertEquals(data.get(0).getTimeStart() + i * HOUR, data.get(i).getTimeStart());
            // In all-day mode, no symbol may end in n or m, and none is not allowed either.
            assertFalse(data.get(i).getSymbol().name().matches("var\\d\\d[nm]|none"));
        }

        Pair<Integer, WeatherForecastForLoc> again = connection.getWeatherForecastForCoordinates("Here", "There", allDay);
        // The same request repeated at once must be refused with status 429 and return no
        // forecast.
        assertEquals(429, (int) again.first);
        assertNull(again.second);

        // Hours 25 and -1 leave no daytime hour, so no symbol may end in d or m.
        WeatherConnection.TimeInfo allNight = new WeatherConnection.TimeInfo(0, 0, -33.9, 151.2, "", 25, -1);
        for (TimedWeatherData night : connection.getWeatherForecastForCoordinates("a", "b", allNight).second.getData())
            assertFalse(night.getSymbol().name().matches("var\\d\\d[dm]|none"));

        // day runs 06 to 17 at the place (UTC), whatever the device's own time zone
        TimeZone deviceZone = TimeZone.getDefault();
        // A device zone far from UTC shows that the day/night split follows the place's hours, not
        // the device clock.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            WeatherConnection.TimeInfo utcPlace = new WeatherConnection.TimeInfo(0, 0, 40.4, -3.7, "", 6, 17);
            int dayOrNight = 0;
            for (TimedWeatherData step : connection.getWeatherForecastForCoordinates("a", "b", utcPlace).second.getData()) {
                // Only symbols ending in a plain d or n tell day from night; all others are
                // skipped.
                if (!step.getSymbol().name().matches("var\\d\\d[dn]"))
                    continue;
                // This is the UTC hour of day. Worked case: a step at 07:00 UTC gives 7, which
                // lies inside 6..17, so its symbol must end in d.
                long hour = step.getTimeStart() / HOUR % 24;
                assertEquals(hour >= 6 && hour <= 17, step.getSymbol().name().endsWith("d"));
                dayOrNight++;
            }
            // Makes sure at least one step was actually checked.
            assertTrue(dayOrNight > 0);
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void timeInfoGivesOffsetsAndSunHours() {
        WeatherConnection.TimeInfo oslo = connection.getTimeInfo(59.91, 10.75);
        // Oslo is expected at +1 for both the GMT and the DST offset.
        assertEquals(1f, oslo.getGmtTimeZone(), 0f);
        assertEquals(1f, oslo.getDstTimeZone(), 0f);
        assertTrue(oslo.getSunriseHour() < oslo.getSunsetHour());
        assertEquals(59.91, oslo.getLat(), 0);

        WeatherConnection.TimeInfo sydney = connection.getTimeInfo(-33.87, 151.21);
        assertEquals(10f, sydney.getGmtTimeZone(), 0f);
    }

    @Test
    public void siteSearchGivesPlacesWithFullLinks() {
        List<SiteExtractedPlace> found = connection.searchYRSite("Trondheim");
        assertEquals(1, found.size());
        assertEquals("Trondheim", found.get(0).place);
        assertEquals("Trøndelag, Norway", found.get(0).region);
        assertEquals("https://www.yr.no/place/Norway/Tr%C3%B8ndelag/Trondheim/", found.get(0).link);
        // The link found by the search, with forecast.xml appended, must load as a forecast.
        assertNotNull(connection.getWeatherDataFromURL(found.get(0).link + "forecast.xml"));

        // An unmatched query must give an empty list, not null.
        assertTrue(connection.searchYRSite("Nowhere").isEmpty());
    }
}
