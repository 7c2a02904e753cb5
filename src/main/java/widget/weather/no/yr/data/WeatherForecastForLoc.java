/*
 * Holds the forecast for one place: the timed entries, the place and country names and the update
 * timestamps. It also keeps per-widget state in the "forecasts" SharedPreferences file. The
 * serialized forecast is stored under the bare widget id, the retrieval time under
 * MILLIS_DATA_RETRIEVED plus the id, and a rate-limit timestamp under TOO_MANY_REQUESTS plus the
 * id. Every static helper does nothing, or returns 0 or null, when the context is null or the id
 * is INVALID_APPWIDGET_ID. applyIsChunkedOption reshapes hourly entries into three-hour entries
 * when the widget settings ask for it.
 */
package widget.weather.no.yr.data;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WeatherForecastForLoc implements Serializable
{
	/**
	 * These prefixes are joined with the widget id to form keys, for example
	 * "millisDataRetrieved42".
	 */
	public static final String MILLIS_DATA_RETRIEVED = "millisDataRetrieved";
	public static final String TOO_MANY_REQUESTS = "tooManyRequests";

	private long updated;
	private long lastRefresh;
	private List<TimedWeatherData> data;
	private String placeName;
	private String country;

	public long getUpdated() { return updated; }

	public void setUpdated(long updated) { this.updated = updated; }

	public long getLastRefresh() { return lastRefresh; }

	public void setLastRefresh(long lastRefresh) { this.lastRefresh = lastRefresh; }

	public List<TimedWeatherData> getData() { return data; }

	public void setData(List<TimedWeatherData> data) { this.data = data; }

	public String getPlaceName() { return placeName; }

	public void setPlaceName(String placeName) { this.placeName = placeName; }

	public String getCountry() { return country; }

	public void setCountry(String country) { this.country = country; }

	/**
	 * A blank instance returned by loadDataForOfflineUse has updated 0 and null fields, so this
	 * check rejects it.
	 */
	boolean isValid()
	{
		return updated != 0 && data != null && placeName != null && country != null;
	}

	/**
	 * Assumes data is non-null and non-empty when detail level is INFO_CHUNKED. Hourly input is detected from
	 * the first entry: its span divided by one hour, in integer arithmetic, must equal 1.
	 */
	public void applyIsChunkedOption(String widgetSettings)
	{
		if(widgetSettings == null)
			return;

		int dataDetailLevel = PrefsWidgetSettings.getDataDetailLevel(widgetSettings);

		//If 3 hours intervals are needed, merge hourly data into three hours intervals:
		if(dataDetailLevel == WeatherConnection.INFO_CHUNKED)
		{
			// Integer division: a first entry of 3,600,000 ms gives 1 and triggers the merge, a
			// three-hour entry gives 3 and does not, and a 90-minute entry also gives 1.
			if((data.get(0).getTimeEnd() - data.get(0).getTimeStart()) / (1000 * 60 * 60) == 1)
			{
				List<TimedWeatherData> threeHrData = new ArrayList<>();

				// With 7 hourly entries, i=0 merges entries 0 to 2, i=3 merges 3 to 5, and i=6 is
				// dropped because 8 is not below 7. So trailing leftovers of one or two hours are
				// discarded.
				for(int i = 0; i < data.size(); i += 3)
				{
					if(i + 2 < data.size())
					{
						// The middle hour's temperature, symbol and wind stand for the whole
						// block, and that object is changed in place, so the old list's entries
						// change too.
						TimedWeatherData newData = data.get(i + 1);
						newData.setTimeStart(data.get(i).getTimeStart());
						newData.setTimeEnd(data.get(i + 2).getTimeEnd());

						threeHrData.add(newData);
					}
				}

				setData(threeHrData);
			}
		}
	}

	public static void saveTimeDataRetrieved(Context context, int appWidgetId, long millis)
	{
		if(context == null || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			return;

		SharedPreferences prefs = context.getSharedPreferences("forecasts", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = prefs.edit();

		prefsEdit.putLong(MILLIS_DATA_RETRIEVED + Integer.toString(appWidgetId), millis);
		// apply() writes in the background, so a read right after sees the in-memory value, but
		// the value reaches disk later.
		prefsEdit.apply();
	}

	public static long getTimeDataRetrieved(Context context, int appWidgetId)
	{
		if(context == null || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			return 0;

		SharedPreferences prefs = context.getSharedPreferences("forecasts", Context.MODE_PRIVATE);

		if(!prefs.contains(MILLIS_DATA_RETRIEVED + Integer.toString(appWidgetId)))
		{
			return 0;
		}
		else
		{
			// An absent key and a stored -1 both come back as 0, so 0 means "never retrieved".
			long millis = prefs.getLong(MILLIS_DATA_RETRIEVED + Integer.toString(appWidgetId), -1);

			if(millis == -1)
				return 0;
			else
				return millis;
		}
	}

	public static void saveTooManyRequestsInfo(Context context, int appWidgetId, boolean tooManyReqs)
	{
		if(context == null || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			return;

		SharedPreferences prefs = context.getSharedPreferences("forecasts", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = prefs.edit();

		// Stores the current time instead of a flag; clearing removes the key so
		// getTooManyRequestsInfo returns null.
		if(tooManyReqs)
			prefsEdit.putLong(TOO_MANY_REQUESTS + Integer.toString(appWidgetId), System.currentTimeMillis());
		else
			prefsEdit.remove(TOO_MANY_REQUESTS + Integer.toString(appWidgetId));

		prefsEdit.apply();
	}

	public static Long getTooManyRequestsInfo(Context context, int appWidgetId)
	{
		if(context == null || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			return null;

		SharedPreferences prefs = context.getSharedPreferences("forecasts", Context.MODE_PRIVATE);

		if(prefs.contains(TOO_MANY_REQUESTS + Integer.toString(appWidgetId)))
		{
			long millis = prefs.getLong(TOO_MANY_REQUESTS + Integer.toString(appWidgetId), -1);

			if(millis == -1)
				return null;
			else
				return millis;
		}
		else
		{
			return null;
		}
	}

	public static void saveDataForOfflineUse(Context context, int appWidgetId, WeatherForecastForLoc weatherForecastForLoc)
	{
		if(context == null || weatherForecastForLoc == null || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			return;

		SharedPreferences prefs = context.getSharedPreferences("forecasts", Context.MODE_PRIVATE);

		try
		{
			// If serialization fails, the IOException is swallowed and the value saved earlier
			// under this id stays.
			String saved = ObjSerialization.toString(weatherForecastForLoc);

			SharedPreferences.Editor prefsEdit = prefs.edit();
			prefsEdit.putString(Integer.toString(appWidgetId), saved);
			prefsEdit.apply();
		}
		catch(IOException e)
		{
		}
	}

	/**
	 * Returns null only for a null context or an invalid id. A missing or unreadable stored
	 * forecast gives a blank instance, which callers can detect with isValid.
	 */
	static WeatherForecastForLoc loadDataForOfflineUse(Context context, int appWidgetId)
	{
		if(context == null || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			return null;

		SharedPreferences prefs = context.getSharedPreferences("forecasts", Context.MODE_PRIVATE);
		String saved = prefs.getString(Integer.toString(appWidgetId), null);

		if(saved == null)
		{
			return new WeatherForecastForLoc();
		}
		else
		{
			try
			{
				return (WeatherForecastForLoc) ObjSerialization.fromString(saved);
			}
			catch(Exception e)
			{
				return new WeatherForecastForLoc();
			}
		}
	}

}
