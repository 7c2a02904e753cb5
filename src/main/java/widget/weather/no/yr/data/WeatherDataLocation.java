/*
 * Describes a selectable place and lets a search match typed terms against it. Country id, country
 * name and city name are joined into one lowercased string with accents stripped, and contains
 * checks each term against that string after the same folding.
 */
package widget.weather.no.yr.data;

import java.io.Serializable;
import java.text.Normalizer;

public class WeatherDataLocation implements Serializable
{
	private String countryId;
	private String countryName;
	private String cityName;
	private String placeURL;
	/**
	 * Transient, so it is null after deserialization until normalize() is called again; contains
	 * needs it set.
	 */
	private transient String mix;

	public WeatherDataLocation(String countryId, String countryName, String cityName, String placeURL)
	{
		this.countryId = countryId;
		this.countryName = countryName;
		this.cityName = cityName;
		this.placeURL = placeURL;

		normalize();
	}

	public String getCountryId() { return countryId; }

	public String getCountryName() { return countryName; }

	public String getCityName() { return cityName; }

	public String getPlaceURL() { return placeURL; }

	public void normalize()
	{
		String mixTmp = countryId + countryName + cityName;
		mixTmp = mixTmp.toLowerCase();
		mixTmp = Normalizer.normalize(mixTmp, Normalizer.Form.NFD);
		// NFD splits an accented letter into a base letter and a combining mark, and dropping
		// non-ASCII keeps the base, so "Zürich" becomes "zurich".
		mixTmp = mixTmp.replaceAll("[^\\p{ASCII}]", "");

		mix = mixTmp;
	}

	/**
	 * Every term must occur (AND), an empty array matches, and because the fields are joined with
	 * no separator a term can match across two of them.
	 */
	public boolean contains(String[] terms)
	{
		for(String s : terms)
		{
			s = s.toLowerCase();
			s = Normalizer.normalize(s, Normalizer.Form.NFD);
			s = s.replaceAll("[^\\p{ASCII}]", "");

			if(!mix.contains(s))
				return false;
		}

		return true;
	}

}
