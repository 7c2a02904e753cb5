/*
 * Holds one forecast interval and converts its temperature and wind speed into the display units
 * set through setTempType and setWindSpeedType. The stored values are a whole-degree Celsius
 * temperature and a wind speed in metres per second, and the getters convert them on each read.
 * objToString and stringToObj give a seven-field comma-separated text form that always carries the
 * stored units, so units chosen by a caller are not kept in it.
 */
package widget.weather.no.yr.data;

import java.io.Serializable;

public class TimedWeatherData implements Serializable
{
	public enum TemperatureType
	{
		CELSIUS,
		FAHRENHEIT;

		/**
		 * Worked example: 20 °C gives 20 * 1.8 + 32 = 68 °F, and -40 °C maps to -40 °F.
		 */
		public static double celsiusToFahrenheit(double celsius) { return celsius * 1.8 + 32; }
	}


	/**
	 * stringToObj restores constants with valueOf on the text from toString, so renaming or
	 * removing a constant makes strings already stored with it parse to null.
	 */
	public enum Symbol
	{
		none,
		var01d, var01n, var01m,
		var02d, var02n, var02m,
		var03d, var03n, var03m,
		var04,

		var40d, var40n, var40m,
		var05d, var05n, var05m,
		var41d, var41n, var41m,
		var24d, var24n, var24m,
		var06d, var06n, var06m,
		var25d, var25n, var25m,
		var42d, var42n, var42m,
		var07d, var07n, var07m,
		var43d, var43n, var43m,
		var26d, var26n, var26m,
		var20d, var20n, var20m,
		var27d, var27n, var27m,
		var44d, var44n, var44m,
		var08d, var08n, var08m,
		var45d, var45n, var45m,
		var28d, var28n, var28m,
		var21d, var21n, var21m,
		var29d, var29n, var29m,
		var46, var09, var10, var30,
		var22, var11, var47, var12, var48, var31, var23, var32, var49, var13, var50, var33, var14,
		var34, var15;
	}

	private long timeStart = 0;
	private long timeEnd = 0;
	/**
	 * Whole degrees Celsius; every conversion works from this value.
	 */
	private int temp = 0;
	private double precipitation = 0;
	private double windDirDeg = 0;
	private double windSpeed = 0;
	private Symbol symbol = null;

	/**
	 * Display units, not constructor arguments: each new instance, including one rebuilt by
	 * stringToObj, starts at CELSIUS and MPS until the setters are called.
	 */
	private TemperatureType tempType;
	private PrefsWidgetSettings.WindSpeedType windSpeedType;

	public TimedWeatherData(long timeStart, long timeEnd, int temp, double precipitation, double windDirDeg, double windSpeed, Symbol symbol)
	{
		this.timeStart = timeStart;
		this.timeEnd = timeEnd;
		this.temp = temp;
		this.precipitation = precipitation;
		this.windDirDeg = windDirDeg;
		this.windSpeed = windSpeed;
		this.symbol = symbol;
		this.tempType = TemperatureType.CELSIUS;
		windSpeedType = PrefsWidgetSettings.WindSpeedType.MPS;
	}

	/**
	 * The field order must match the indexes read by stringToObj. Temperature is always written in
	 * Celsius and wind speed in metres per second, whatever the units set. The symbol must be non-null.
	 */
	public static String objToString(TimedWeatherData timedWeatherData)
	{
		return timedWeatherData.getTimeStart() + "," + timedWeatherData.getTimeEnd() + "," +
			timedWeatherData.getTemp(TemperatureType.CELSIUS) + "," + timedWeatherData.getPrecipitation() + "," +
			timedWeatherData.getWindDirDeg() + "," + timedWeatherData.windSpeed +
			"," + timedWeatherData.getSymbol().toString();
	}

	/**
	 * Any failure gives null rather than an exception: fewer than seven fields, a non-numeric
	 * part, a decimal temperature or an unknown symbol name. For example,
	 * "0,3600000,5,0.2,180.0,3.4,none" parses, but "0,3600000,5.0,..." does not.
	 */
	public static TimedWeatherData stringToObj(String objStr)
	{
		String[] parts = objStr.split(",");

		try
		{
			return new TimedWeatherData(Long.parseLong(parts[0]), Long.parseLong(parts[1]),
				Integer.parseInt(parts[2]), Double.parseDouble(parts[3]), Double.parseDouble(parts[4]),
				Double.parseDouble(parts[5]), Symbol.valueOf(parts[6]));
		}
		catch(Exception e)
		{
			return null;
		}

	}

	public long getTimeStart() { return timeStart; }

	public void setTimeStart(long timeStart) { this.timeStart = timeStart; }

	public long getTimeEnd() { return timeEnd; }

	public void setTimeEnd(long timeEnd) { this.timeEnd = timeEnd; }

	public TemperatureType getTempType() { return tempType; }

	/**
	 * The cast truncates toward zero, so 21 °C gives 69.8, shown as 69, and -1 °C gives 30.2,
	 * shown as 30.
	 */
	public int getTemp(TemperatureType tempType)
	{
		if(tempType == TemperatureType.CELSIUS)
			return temp;
		else
			return (int) TemperatureType.celsiusToFahrenheit(temp);
	}

	/**
	 * Uses the instance's own tempType; any value other than CELSIUS, null included, falls through
	 * to Fahrenheit.
	 */
	public int getTemp()
	{
		if(tempType == TemperatureType.CELSIUS)
			return temp;
		else
			return (int) TemperatureType.celsiusToFahrenheit(temp);
	}

	public double getPrecipitation() { return precipitation; }

	public double getWindDirDeg() { return windDirDeg; }

	/**
	 * Worked example: 10 m/s gives 36 km/h under KMPH, and 36 * 0.621371 ≈ 22.37 (kilometres to
	 * miles) for any other type, null included.
	 */
	public double getWindSpeed()
	{
		if(windSpeedType == PrefsWidgetSettings.WindSpeedType.MPS)
			return windSpeed;
		else if(windSpeedType == PrefsWidgetSettings.WindSpeedType.KMPH)
			return windSpeed * 3.6;
		else
			return (windSpeed * 3.6) * 0.621371;
	}

	public Symbol getSymbol() { return symbol; }

	public void setTempType(TemperatureType tempType) { this.tempType = tempType; }

	public void setWindSpeedType(PrefsWidgetSettings.WindSpeedType windSpeedType) { this.windSpeedType = windSpeedType; }

	public PrefsWidgetSettings.WindSpeedType getWindSpeedType() { return windSpeedType; }
}
